/*
 * Base type for result detail pages, which receive their LocalCloud through setData.
 */
package com.garralin.cloudlib.ui.detail;

import androidx.fragment.app.Fragment;

import com.garralin.cloudlib.db.table.LocalCloud;

public abstract class BaseDetailFragment extends Fragment{

    public abstract void setData(LocalCloud cloud);
}
