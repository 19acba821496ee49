/*
 * Replacement for the Kotlin Android Extensions' synthetic views of activity_principal (the
 * plugin no longer runs on current Kotlin): each property looks its view up on the Activity.
 */
package kotlinx.android.synthetic.main.activity_principal

import android.app.Activity
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import co.com.valvolia.djmobile.R
import com.google.android.material.navigation.NavigationView

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.drawer_layout: DrawerLayout get() = findViewById(R.id.drawer_layout)
val Activity.nav_view: NavigationView get() = findViewById(R.id.nav_view)
val Activity.iconTitle: ImageView get() = findViewById(R.id.iconTitle)
