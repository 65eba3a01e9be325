/*
 * Shows an about screen whose cards open an email composer, a rating dialog, a product screen and
 * a privacy page. onCreate sets the layout and toolbar and wires a click listener to each card.
 * The rate card calls likeOrNot, which builds an AlertDialog and keeps it in the dialog field.
 * onDestroy reads that field to dismiss a dialog that is still open, and the toolbar's home button
 * finishes the activity through onOptionsItemSelected.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.util.Locale
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        //настройка полноэкранного режима
        // Fullscreen applies only when the stored preference is true. Otherwise the window keeps
        // its default flags.
        if(getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF),applicationContext)){
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolBarAbout))
        // The action bar setup is posted to the toolbar's message queue, so it runs after onCreate
        // returns; the !! relies on setSupportActionBar above having installed this toolbar as the
        // action bar.
        findViewById<Toolbar>(R.id.toolBarAbout).post{
            supportActionBar!!.also{
                it.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
                it.setDisplayHomeAsUpEnabled(true)
                it.title = "О приложении"
            }
        }


        // The email card sends ACTION_SEND with the message/rfc822 type through a chooser; if no
        // activity can take it, the ActivityNotFoundException is caught and a short toast is shown
        // instead.
        findViewById<RelativeLayout>(R.id.emailCard).setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "message/rfc822"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.email_text)))
                // The app name is interpolated into the template before String.format sees it, so
                // the whole subject is passed as the format string.
                val subject = String.format(Locale.getDefault(),"Сообщение, ${getString(R.string.app_name)}, версия - 2.2")
                intent.putExtra(Intent.EXTRA_SUBJECT,subject)
                intent.putExtra(Intent.EXTRA_TEXT,"")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(Intent.createChooser(intent, "Отправить email..."))

            }catch (e: ActivityNotFoundException){
                val toast = Toast.makeText(this@AboutActivity,"Не удалось отправить email",Toast.LENGTH_SHORT)
                toast.show()
            }

        }

        findViewById<RelativeLayout>(R.id.rateCard).setOnClickListener {
            likeOrNot()
        }

        findViewById<RelativeLayout>(R.id.anotherCard).setOnClickListener {
            val intent = Intent(applicationContext,ProductActivity::class.java)
            startActivity(intent)
        }

        findViewById<RelativeLayout>(R.id.privacyCard).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(applicationContext.getString(R.string.privacy_link)))
            startActivity(intent)
        }
    }

    /**
     * Holds the last dialog built by likeOrNot so onDestroy can dismiss it; it stays null until
     * the rate card is first tapped, and each later tap replaces it with a new dialog.
     */
    private var dialog: AlertDialog? = null

    private fun likeOrNot(){
        val dialogBuilder = AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle)
        dialogBuilder.setTitle("Пожалуйста, оцените приложение")
        dialogBuilder.setMessage("Нам очень важно Ваше мнение! " +
                "Если приложение не понравилось, напишите почему, если приложение Вам понравилось, поставьте пожалуйста оценку")

        // The positive button first tries the market link; any exception from starting that
        // activity falls back to opening the http link. NO_HISTORY keeps the launched screen out
        // of the back stack once the user leaves it.
        dialogBuilder.setPositiveButton("ОЦЕНИТЬ",object:DialogInterface.OnClickListener{
            override fun onClick(di: DialogInterface?, i: Int) {
                val uri = Uri.parse(getString(R.string.market_link))
                val goToMarket = Intent(Intent.ACTION_VIEW,uri)
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                try {
                    startActivity(goToMarket)
                }catch (e: Exception){
                    val intent = Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.http_link)))
                    startActivity(intent)
                }
            }
        })

        // The neutral button repeats the email card's flow, with a subject saying the app was
        // disliked, and it catches only ActivityNotFoundException.
        dialogBuilder.setNeutralButton("НЕ ПОНРАВИЛОСЬ",object:DialogInterface.OnClickListener{
            override fun onClick(di: DialogInterface?, i: Int) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "message/rfc822"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.email_text)))
                val subject = String.format(Locale.getDefault(),"Приложение не понравилось, ${getString(R.string.app_name)}, версия - 2.2")
                intent.putExtra(Intent.EXTRA_SUBJECT,subject)
                intent.putExtra(Intent.EXTRA_TEXT,"")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    startActivity(Intent.createChooser(intent, "Отправить email..."))

                }catch (e: ActivityNotFoundException){
                    val toast = Toast.makeText(this@AboutActivity,"Не удалось отправить email",Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        })

        dialog = dialogBuilder.create()
        dialog?.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate arrives as android.R.id.home and only finishes the
        // activity; every other menu item goes to the superclass.
        return if(item.itemId == android.R.id.home){
            finish()
            true
        }else super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps a dialog that is still showing from outliving the activity's
        // window.
        if (dialog != null){
            dialog!!.dismiss()
        }
    }
}
