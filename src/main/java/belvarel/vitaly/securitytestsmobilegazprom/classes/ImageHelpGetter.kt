package belvarel.vitaly.securitytestsmobilegazprom.classes

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.ImageView

class ImageHelpGetter(private val privateContext: Context) : Html.ImageGetter {


    override fun getDrawable(source: String): Drawable? {
        // The third ';'-separated field names a PNG under assets/pics. With fewer than three
        // fields, no image is shown.
        val ss = source.split(";");
        if(ss.size>2) {

            val imageView = ImageView(privateContext)

            val inputStream  = privateContext.assets.open("pics/"+ss[2]+".png")
            imageView.setImageBitmap(inputStream.use { BitmapFactory.decodeStream(it) })
            val d = imageView.drawable
            // Without bounds, Html would draw the drawable at zero size.
            d.setBounds(0, 0, d.intrinsicWidth, d.intrinsicHeight)
            return d
        }
        return null
    }
}
