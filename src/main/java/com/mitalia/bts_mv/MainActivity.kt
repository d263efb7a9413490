/*
 * Puts one list fragment at a time into fragment_container, making a new fragment instance on
 * every tap. replace without a back stack means Back leaves the activity rather than stepping back
 * through the lists.
 */
package com.mitalia.bts_mv

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Shows one of the three lists above three navigation buttons: music videos (navigation_recent),
 * music TV (navigation_time) and fancams. The music video list is shown at start.
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        navigationButton(R.id.navigation_recent).setOnClickListener { show(FragmentMusicVideo()) }
        navigationButton(R.id.navigation_time).setOnClickListener { show(FragmentMusicTv()) }
        navigationButton(R.id.navigation_fancam).setOnClickListener { show(FragmentFancam()) }
        // After a recreate the fragment manager brings back the list that was shown
        if (savedInstanceState == null) {
            show(FragmentMusicVideo())
        }
    }

    /**
     * Throws if the id has no view or the view is not a Button.
     */
    private fun navigationButton(id: Int) = findViewById<View>(id) as Button

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    /**
     * Nothing in this class enables a button again; whichever list disables one must restore it.
     */
    fun setNavigationRecentButtonState(enabled: Boolean) {
        navigationButton(R.id.navigation_recent).isEnabled = enabled
    }

    fun setNavigationTimeButtonState(enabled: Boolean) {
        navigationButton(R.id.navigation_time).isEnabled = enabled
    }
}
