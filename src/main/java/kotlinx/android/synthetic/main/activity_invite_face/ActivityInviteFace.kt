// Stands in for the view accessors that the Kotlin Android Extensions plugin generated from
// res/layout/activity_invite_face.xml; that plugin no longer runs.
package kotlinx.android.synthetic.main.activity_invite_face

import android.app.Activity
import android.support.v4.view.ViewPager
import android.widget.Button
import android.widget.Toolbar
import com.jalvinor.ui.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.mainViewPager: ViewPager get() = findViewById(R.id.mainViewPager)
val Activity.share1Button: Button get() = findViewById(R.id.share1Button)
val Activity.share2Button: Button get() = findViewById(R.id.share2Button)
