/*
 * Adds refresh, reload and provisional-item access to the KioskFragment contract.
 */
package com.velrotor.reader.ui.kioskcontent;

import com.velrotor.reader.base.model.ProvisionalKt;

public interface IKioskContentFragment extends KioskFragment {
    void refreshContent();
    void reloadContent();
    ProvisionalKt.ProvisionalItem getProvisionalItem();
}
