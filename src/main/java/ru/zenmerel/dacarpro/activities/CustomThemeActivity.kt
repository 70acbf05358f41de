package ru.zenmerel.dacarpro.activities

import android.os.Bundle
import android.view.View
import java.io.File
import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.Utils
import ru.zenmerel.dacarpro.data.SQLManager

/**
 * The bundled background catalogue. Each image's tag names its drawable; the picked one is copied
 * into the Backgrounds folder and its file name saved as the setting "back".
 */
class CustomThemeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_theme)
    }

    fun onThemeClick(v: View) {
        val name = v.tag.toString()
        resources.openRawResource(resources.getIdentifier(name, "drawable", packageName)).use { input ->
            File(Utils.getBackgroundsFolder() + name + ".png").outputStream().use { input.copyTo(it) }
        }
        SQLManager().saveSetting("back", "$name.png", this)
        finish()
    }
}
