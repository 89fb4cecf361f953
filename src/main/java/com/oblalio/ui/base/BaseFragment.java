package com.oblalio.ui.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

/**
 * Once the fragment's view exists, finds its views, sets its variables and then its listeners.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initVariable();
        initListener();
    }

    protected abstract void initView();

    protected abstract void initVariable();

    protected abstract void initListener();
}
