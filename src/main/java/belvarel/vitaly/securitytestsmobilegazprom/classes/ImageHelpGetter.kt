/*
 * Supplies images for Html text: the third semicolon-separated part of a source names a PNG under
 * the assets pics folder, which is decoded into a drawable.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.ImageView

class ImageHelpGetter(private val context: Context) : Html.ImageGetter {


    override fun getDrawable(source: String): Drawable? {
        val sourceParts = source.split(";");
        // Sources with fewer than three parts yield null.
        if(sourceParts.size>2) {

            val imageView = ImageView(context)

            // For example, "a;b;logo" opens pics/logo.png; a missing asset throws IOException.
            val inputStream  = context.assets.open("pics/"+sourceParts[2]+".png")
            imageView.setImageBitmap(inputStream.use { BitmapFactory.decodeStream(it) })
            val drawable = imageView.drawable
            // Sets the bounds to the intrinsic size, because a drawable's bounds start empty and
            // it would otherwise draw at zero size.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            return drawable
        }
        return null
    }
}
