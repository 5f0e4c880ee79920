/*
 * Runs the given LoadBrandsTask when posted, so the fragment can delay its start.
 */
package com.oe.platform.android.styles.sim

class BrandLoadRunnable(private val task: BrandListFragment.LoadBrandsTask): Runnable {
    override fun run() {
        task.execute()
    }
}
