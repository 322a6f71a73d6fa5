/*
 * Shows the user's points total and three buttons that ask the hosting MainActivity to open the
 * exchange, detail or earning pages. The total is requested each time the view is built. A request
 * still pending when the view goes away is disposed.
 */
package com.garralin.landprotect_cq.ui.jf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garralin.base.CommonArgs;
import com.garralin.core.net.NetManager;
import com.garralin.core.util.RxUtil;
import com.garralin.landprotect_cq.R;
import com.garralin.landprotect_cq.api.LoginApi;
import com.garralin.landprotect_cq.ui.MainActivity;

import io.reactivex.disposables.Disposable;

/**
 * The points page: the user's total, and the ways to the exchange, the detail and how points are
 * earned.
 */
public class JfFragment extends Fragment {
    private Disposable disposable;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_jf, container, false);
        TextView tvTotal = rootView.findViewById(R.id.jf_total);
        // The cast ties this fragment to MainActivity. The listeners use the activity captured
        // here while the view was built.
        MainActivity activity = (MainActivity) getActivity();
        rootView.findViewById(R.id.jf_dh).setOnClickListener(v -> activity.showJfDh());
        rootView.findViewById(R.id.jf_detail).setOnClickListener(v -> activity.showJfDetail());
        rootView.findViewById(R.id.jf_earn).setOnClickListener(v -> activity.showJfEarn());
        // The text shows the data value as returned, for example 120 becomes "120". On any failure
        // it shows "--" instead of staying empty.
        disposable = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(LoginApi.class).getJf()
                .compose(RxUtil.transToMain())
                .subscribe(answer -> tvTotal.setText(String.valueOf(LoginApi.data(answer))), throwable -> tvTotal.setText("--"));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing keeps a late answer from writing into the destroyed view's TextView.
        disposable.dispose();
    }
}
