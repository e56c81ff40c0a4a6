// The views of layout activity_tab that TabActivity reads, as the Kotlin Android Extensions plugin would
// generate them: extension properties on Activity that look the view up by its id.
package kotlinx.android.synthetic.main.activity_tab

import android.app.Activity
import android.widget.TextView
import com.solritec.smartnote.R

val Activity.tv_tab_1: TextView get() = findViewById(R.id.tv_tab_1)
val Activity.tv_tab_2: TextView get() = findViewById(R.id.tv_tab_2)
val Activity.tv_tab_3: TextView get() = findViewById(R.id.tv_tab_3)
val Activity.tv_tab_4: TextView get() = findViewById(R.id.tv_tab_4)
