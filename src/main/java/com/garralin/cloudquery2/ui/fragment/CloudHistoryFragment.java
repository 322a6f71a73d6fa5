/*
 * Lists the user's sent queries from the cloud DAO, newest first, filtered by the trimmed search
 * text and the favourites box. The DAO is read again on every search keystroke, box toggle,
 * resume, favourite tap, delete and fetched result. Rows are kept in one shared list that the
 * inner adapter reads. When the view is built, the list asks CloudResultService for pending
 * results, and each result that arrives reloads the rows.
 */
package com.garralin.cloudquery2.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralin.cloudlib.SortType;
import com.garralin.cloudlib.bean.ListCloudBean;
import com.garralin.cloudlib.callback.OnCloudResultCallback;
import com.garralin.cloudlib.callback.OnResultCallback;
import com.garralin.cloudlib.db.BaseDaoFactory;
import com.garralin.cloudlib.db.manager.LocalCloudDao;
import com.garralin.cloudlib.db.table.LocalCloud;
import com.garralin.cloudlib.manager.CloudManager;
import com.garralin.cloudlib.manager.net.HttpResponse;
import com.garralin.cloudlib.ui.detail.CloudDetailActivity;
import com.garralin.cloudquery2.R;
import com.garralin.cloudquery2.service.CloudResultService;
import com.garralin.core.util.TimeUtil;
import com.garralin.core.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The queries sent, newest first, found by name or place and narrowed to the favourites; each can
 * be marked a favourite, deleted, or opened on its results. Results still being analysed are
 * fetched when the list opens.
 */
public class CloudHistoryFragment extends Fragment {
    private EditText searchEt;
    private CheckBox favOnlyCb;
    private TextView emptyTv;
    /**
     * Null when no user's cloud database is open; refresh then shows the empty view.
     */
    private LocalCloudDao mCloudDao;
    /**
     * The adapter's only data. refresh clears and refills it before notifying the adapter, so the
     * adapter never holds a copy of its own.
     */
    private final List<ListCloudBean> beans = new ArrayList<>();
    private final HistoryAdapter adapter = new HistoryAdapter();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cloud_history_layout, container, false);
        searchEt = view.findViewById(R.id.cloud_history_search);
        favOnlyCb = view.findViewById(R.id.cloud_history_fav);
        emptyTv = view.findViewById(R.id.cloud_history_empty);
        RecyclerView historyRv = view.findViewById(R.id.cloud_history_rv);
        historyRv.setLayoutManager(new LinearLayoutManager(getContext()));
        historyRv.setAdapter(adapter);
        view.findViewById(R.id.cloud_history_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including deleting text, reloads the list at once; there is no delay
                // between keystrokes.
                refresh();
            }
        });
        favOnlyCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refresh();
            }
        });
        // The DAO is looked up once per view creation, so a database opened later is only seen
        // after the view is built again.
        mCloudDao = BaseDaoFactory.getInstance().getBaseDao(LocalCloudDao.class, LocalCloud.class);
        // Pending results are requested once per view creation, not on resume.
        fetchAnalysing();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume picks up changes made on other screens, such as the detail screen.
        refresh();
    }

    private void refresh() {
        beans.clear();
        // The search text is trimmed, so leading and trailing spaces do not change what the DAO is
        // asked.
        List<ListCloudBean> list = mCloudDao == null ? null
                : mCloudDao.getListCloudBeans(0, -1, SortType.Desc, searchEt.getText().toString().trim(), favOnlyCb.isChecked());
        if (list != null) {
            beans.addAll(list);
        }
        // The empty view shows when the DAO is missing, returns null, or finds no rows.
        emptyTv.setVisibility(beans.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void fetchAnalysing() {
        CloudResultService.fetchAnalysing(new OnCloudResultCallback() {
            @Override
            public void onResult(String cloudId, int isSuccess) {
                // The callback may arrive after the fragment is detached, and refresh needs the
                // views, so it runs only while the fragment is added.
                if (isAdded()) refresh();
            }

            @Override
            public void onFail(String msg) {
                // isAdded also keeps getContext non-null for the toast.
                if (isAdded()) ToastUtil.showMsg(getContext(), "获取查询结果失败：" + msg);
            }
        });
    }

    private void delete(ListCloudBean bean) {
        // The local row is removed first. The server delete does not wait for its answer, and if
        // the server call fails the failure is only logged, so the row stays gone locally.
        mCloudDao.delete(bean.requestId);
        CloudManager.getInstance().getClient().delRootCloudServiceFromServer(bean.requestId, new OnResultCallback() {
            @Override
            public void onSuccess(HttpResponse result) {
            }

            @Override
            public void onFail(String msg) {
                Log.e("CloudHistoryFragment", "delRootCloudServiceFromServer: " + msg);
            }
        });
        // The list reloads right away, without waiting for the server's answer.
        refresh();
    }

    class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Dates use the device's default locale. The format is made once per adapter and reused
         * for every row.
         */
        private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The ViewHolder is an empty anonymous subclass. Views are looked up by id on each
            // bind instead of being cached.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cloud_history_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final ListCloudBean bean = beans.get(position);
            TextView textTv = holder.itemView.findViewById(R.id.cloud_history_item_text);
            // Builds three lines: name, address, and creation time with the counts. For example,
            // finishNum 3, totalNum 5 and failNum 1 end with 完成3/5，失败1.
            textTv.setText(String.format(Locale.getDefault(), "%s\n%s\n%s  完成%d/%d，失败%d", bean.bhOrName, bean.address,
                    TimeUtil.stampToDate(bean.createTime, format), bean.finishNum, bean.totalNum, bean.failNum));
            TextView favTv = holder.itemView.findViewById(R.id.cloud_history_item_fav);
            favTv.setSelected(bean.isFavorite);
            favTv.setText(bean.isFavorite ? "已收藏" : "收藏");
            favTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped on the bean and saved, then the list is reloaded from
                    // the DAO. With the favourites box ticked, a row that loses its mark drops out
                    // of the list.
                    bean.isFavorite = !bean.isFavorite;
                    mCloudDao.updateFav(bean);
                    refresh();
                }
            });
            holder.itemView.findViewById(R.id.cloud_history_item_del).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete(bean);
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloudDetailActivity.startActivity(getContext(), bean);
                }
            });
        }

        @Override
        public int getItemCount() {
            return beans.size();
        }
    }
}
