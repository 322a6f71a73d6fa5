/*
 * Builds one ViewPager page for each CloudAnalyseEntity: a row with the queried area, then the
 * rows of the entity's result table, read through LocalCloudDao for cloudId and, when set, date,
 * headed by the table's fields. getItemPosition returns POSITION_NONE, so every
 * notifyDataSetChanged rebuilds all pages. The area heading's click flips the entity's mjSortType
 * and calls notifyDataSetChanged, so the sort lives in the entity, not in the adapter. setDate
 * changes no page until the next notifyDataSetChanged.
 */
package com.garralin.cloudlib.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.garralin.cloudlib.R;
import com.garralin.cloudlib.SortType;
import com.garralin.cloudlib.bean.CloudAnalyseEntity;
import com.garralin.cloudlib.bean.CloudQueryItem;
import com.garralin.cloudlib.db.BaseDaoFactory;
import com.garralin.cloudlib.db.ContentValue;
import com.garralin.cloudlib.db.manager.LocalCloudDao;
import com.garralin.cloudlib.db.table.LocalCloud;
import com.garralin.cloudlib.manager.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * One table page an analysis type: the area queried, then the type's result table (of the date
 * set, for a temporal result), its rows sorted by area as the type's mjSortType says. A tap on the
 * area heading turns the sort round.
 */
public class ComonCloudDetailTableAdapter extends PagerAdapter {
    private List<CloudAnalyseEntity> data;
    private String cloudId;
    /**
     * Area of the query shape, shown to two places in the first row.
     */
    private double mj;
    private String date;

    public ComonCloudDetailTableAdapter(List<CloudAnalyseEntity> data, String cloudId, double mj) {
        this.data = data;
        this.cloudId = cloudId;
        this.mj = mj;
    }

    public void updateData(List<CloudAnalyseEntity> data, String cloudId, double mj) {
        this.data = data;
        this.cloudId = cloudId;
        this.mj = mj;
        notifyDataSetChanged();
    }

    /**
     * The date of a temporal result's tables; null for the others.
     */
    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Pages are built anew on each change.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(container.getContext()).inflate(R.layout.clib_table_page, container, false);
        LinearLayout rows = page.findViewById(R.id.clib_table_rows);
        final CloudAnalyseEntity entity = data.get(position);
        CloudQueryItem.TableContent table = entity.cloudQueryItem.getTableContent();
        // Example: mj 1234.5 reads 1234.50平方米; Locale.US keeps the point as the decimal mark.
        addRow(rows, "查询面积", String.format(Locale.US, "%.2f平方米", mj));
        List<List<ContentValue>> values = null;
        // The DAO is null while no database is open, and values then stays null, as it does when
        // the item has no table description.
        LocalCloudDao dao = BaseDaoFactory.getInstance().getBaseDao(LocalCloudDao.class, LocalCloud.class);
        if (dao != null && table != null) {
            values = date == null ? dao.getTableContentValue(table.getFields(), table.getName(), cloudId)
                    : dao.getTableContentValue(table.getFields(), table.getName(), cloudId, date);
        }
        if (CollectionUtil.isEmpty(values)) {
            addRow(rows, "暂无数据");
        } else {
            // Copied so the arrow added to the heading leaves the query item's own field list
            // unchanged.
            List<String> fields = new ArrayList<>(table.getFields());
            // First field whose name contains 面积; -1 leaves the rows in stored order and the
            // heading without a click handler.
            final int area = indexOfArea(fields);
            if (area >= 0) {
                // Example: Desc gives sign -1, so areas 5, 12, 3 sort as 12, 5, 3; a cell that
                // does not parse counts as 0.
                final int sign = entity.mjSortType == SortType.Desc ? -1 : 1;
                Collections.sort(values, new Comparator<List<ContentValue>>() {
                    @Override
                    public int compare(List<ContentValue> o1, List<ContentValue> o2) {
                        return sign * Double.compare(number(o1.get(area).value), number(o2.get(area).value));
                    }
                });
                // The arrow shows the current direction: ↓ for Desc, ↑ for Asc.
                fields.set(area, fields.get(area) + (sign < 0 ? " ↓" : " ↑"));
            }
            View heading = addRow(rows, fields.toArray(new String[0]));
            if (area >= 0) {
                ((ViewGroup) heading).getChildAt(area).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips this entity's sort and rebuilds every page; the new page sorts the
                        // other way.
                        entity.mjSortType = entity.mjSortType == SortType.Desc ? SortType.Asc : SortType.Desc;
                        notifyDataSetChanged();
                    }
                });
            }
            for (List<ContentValue> value : values) {
                String[] cells = new String[value.size()];
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = value.get(i).value;
                }
                addRow(rows, cells);
            }
        }
        container.addView(page);
        return page;
    }

    private static int indexOfArea(List<String> fields) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).contains("面积")) return i;
        }
        return -1;
    }

    /**
     * Blank, null or non-numeric text all count as 0, since any exception is caught.
     */
    private static double number(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Each cell gets width 0 and weight 1, so the cells of a row share its width equally. The row
     * is returned so the heading can take a click handler.
     */
    private static View addRow(LinearLayout rows, String... cells) {
        LinearLayout row = new LinearLayout(rows.getContext());
        for (String cell : cells) {
            TextView text = new TextView(rows.getContext());
            text.setPadding(8, 8, 8, 8);
            text.setText(cell);
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        rows.addView(row);
        return row;
    }
}
