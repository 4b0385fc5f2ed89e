package com.peldador.automation

import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.View
import com.peldador.automation.MainPage.Activity_Permission
import com.peldador.automation.dialog2.SettingsAdapter
import com.peldador.automation.settings2.FlagItem
import com.peldador.automation.settings2.Item
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (mvn test -Pstart): the app as the launcher starts it. First as a new user, who is
 * sent to the permission screen; then with the three permissions granted as the system grants
 * them, through each tab of the bottom navigation, and a PNG of the main screen in target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        newUser()
        launchMain()
        val permission = Robolectric.buildActivity(Activity_Permission::class.java, nextActivity()).setup().get()
        println("== ${permission.javaClass.simpleName}")
        printRows(permission.findViewById(Resources.Id.permissionRecyclerView))

        grantPermissions()
        val main = launchMain().get()
        for (tab in 0..4) {
            println("== tab $tab")
            printRows(main.tab(tab))
        }
        main.tab(0)
        val root = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        File("target/start-main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved target/start-main.png")
    }

    private fun printRows(list: RecyclerView) {
        (list.adapter as SettingsAdapter).itemList.forEach {
            val item = it as Item
            println("  " + item.text.replace("\n", " / ") + if (item is FlagItem) (if (item.isFlag) " [on]" else " [off]") else "")
        }
    }
}
