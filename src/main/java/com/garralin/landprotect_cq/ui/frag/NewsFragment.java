/*
 * Loads a list of news items from the server and shows their titles. Tapping an item hides the
 * list and loads that item's page in a WebView in the same layout. Back steps through the page's
 * history and then returns to the list. The requested URL is kept in newsUrl, so a page asked for
 * before the view exists, or open when the view is rebuilt, is shown once onCreateView runs. The
 * host is expected to ask canBack() before calling back().
 */
package com.garralin.landprotect_cq.ui.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garralin.base.CommonArgs;
import com.garralin.core.net.NetManager;
import com.garralin.core.util.RxUtil;
import com.garralin.core.util.ToastUtil;
import com.garralin.landprotect_cq.R;
import com.garralin.landprotect_cq.api.LoginApi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

/**
 * The home tab: the news from the server; a news item opens its page, and back returns to the
 * list.
 */
public class NewsFragment extends Fragment {
    private ListView lvNews;
    private WebView webView;
    /**
     * titles and urls are filled together, so index i of each list belongs to the same news item,
     * and a tapped list position indexes urls directly.
     */
    private final List<String> titles = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    /**
     * This stays set until back() returns to the list, which is what lets a rebuilt view reopen
     * the same page.
     */
    private String newsUrl;
    private Disposable disposable;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news, container, false);
        lvNews = rootView.findViewById(R.id.news_list);
        webView = rootView.findViewById(R.id.news_web);
        webView.setWebViewClient(new WebViewClient());
        // The adapter shows the titles list itself, so adding to titles and calling
        // notifyDataSetChanged is enough to update the screen.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, titles);
        lvNews.setAdapter(adapter);
        lvNews.setOnItemClickListener((parent, view, position, id) -> showNews(urls.get(position)));
        disposable = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(LoginApi.class).getNews()
                .compose(RxUtil.transToMain()).subscribe(answer -> {
                    // An exception thrown inside this RxJava 2 consumer, such as a JSON error,
                    // ends the subscription through the error consumer, so it also produces the
                    // failure toast.
                    JSONArray news = (JSONArray) LoginApi.data(answer);
                    for (int i = 0; i < news.length(); i++) {
                        JSONObject item = news.getJSONObject(i);
                        // Each entry shows the title on one line and the time on the next, for
                        // example "Title\n2020-01-01".
                        titles.add(item.getString("title") + "\n" + item.getString("time"));
                        urls.add(item.getString("url"));
                    }
                    adapter.notifyDataSetChanged();
                }, throwable -> ToastUtil.showMsg(getContext(), "新闻加载失败"));
        // This reopens a page requested earlier, for instance through showNews before the view
        // existed.
        if (newsUrl != null) {
            showNews(newsUrl);
        }
        return rootView;
    }

    /** Opens the news page; before the view is made, once it is. */
    public void showNews(String url) {
        newsUrl = url;
        // webView is null before onCreateView and after onDestroyView. In that case only the URL
        // is stored, and it is shown when the next view is built.
        if (webView == null) {
            return;
        }
        lvNews.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    /** Whether a news page is open, for back to close. */
    public boolean canBack() {
        // Returns false while no view exists, so the host handles back itself.
        return webView != null && webView.getVisibility() == View.VISIBLE;
    }

    /**
     * Call this only when canBack() is true. Otherwise webView may be null and this throws.
     */
    public void back() {
        // History inside the page is used up first. Only when there is none left is the URL
        // cleared and the list shown again.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            newsUrl = null;
            webView.setVisibility(View.GONE);
            lvNews.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing stops a pending news request from updating views that are being torn down.
        disposable.dispose();
        // Clearing webView makes showNews store the URL only and makes canBack return false until
        // a new view exists.
        webView = null;
    }
}
