/*
 * Keeps one process-wide ContainerHolder reference, replaced or cleared by each set call.
 */
package com.velrotor.reader.utilities.statistic

import com.google.android.gms.tagmanager.ContainerHolder

object ContainerHolderSingleton {
   fun setContainerHolder(containerHolder: ContainerHolder?) {
        this.containerHolder = containerHolder
    }
     private var containerHolder: ContainerHolder? = null
}
