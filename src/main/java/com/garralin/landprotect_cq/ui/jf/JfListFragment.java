/*
 * A base page for the points lists. Each subclass supplies a title, the server request and how one
 * JSON item becomes a line of text. onCreateView builds the list and starts load(). load() fills
 * the raw items and the lines side by side and refreshes the adapter. Taps pass the raw item to
 * onItemClick, which does nothing unless overridden. All subscriptions go into one
 * CompositeDisposable that is cleared when the view goes.
 */
package com.garralin.landprotect_cq.ui.jf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garralin.base.CommonArgs;
import com.garralin.core.net.NetManager;
import com.garralin.core.util.RxUtil;
import com.garralin.core.util.ToastUtil;
import com.garralin.landprotect_cq.R;
import com.garralin.landprotect_cq.api.LoginApi;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

/**
 * A points page listing what the server answers, one line an item.
 */
public abstract class JfListFragment extends Fragment {
    /**
     * clear() rather than dispose() is used in onDestroyView, so this composite remains usable
     * when the view is built again.
     */
    protected final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * items and lines always grow together, so a list position is a valid index into items on a
     * tap.
     */
    protected final List<JSONObject> items = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_jf_list, container, false);
        ((TextView) rootView.findViewById(R.id.jf_list_title)).setText(getTitle());
        ListView listView = rootView.findViewById(R.id.jf_list);
        // The adapter shows lines directly, so load() only needs notifyDataSetChanged after
        // refilling.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, lines);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(items.get(position)));
        // Every new view reloads from the server.
        load();
        return rootView;
    }

    protected void load() {
        disposables.add(getItems(api()).compose(RxUtil.transToMain()).subscribe(answer -> {
            JSONArray array = (JSONArray) LoginApi.data(answer);
            // Both lists are cleared before refilling, so a reload replaces the entries instead of
            // appending duplicates.
            items.clear();
            lines.clear();
            for (int i = 0; i < array.length(); i++) {
                items.add(array.getJSONObject(i));
                // If getLine throws, the consumer ends through the error toast before the adapter
                // is notified.
                lines.add(getLine(array.getJSONObject(i)));
            }
            adapter.notifyDataSetChanged();
        }, throwable -> ToastUtil.showMsg(getContext(), "加载失败：" + throwable.getMessage())));
    }

    /**
     * CommonArgs.BASEURL is read on every call, so a changed base URL is used by the next request.
     */
    protected static LoginApi api() {
        return NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(LoginApi.class);
    }

    protected abstract String getTitle();

    protected abstract Observable<JsonObject> getItems(LoginApi api);

    protected abstract String getLine(JSONObject item) throws Exception;

    protected void onItemClick(JSONObject item) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing cancels pending loads and exchanges so none of them touches the discarded
        // adapter.
        disposables.clear();
    }
}
