/*
 * Shows EqIndexEntity rows as checkable names in a RecyclerView and tracks which one is selected.
 * setEntityList sorts the incoming list by eq index and makes the entry matching the given index
 * current. It then passes the list to the base adapter and notifies the listener. A row click
 * makes that row current, reports it, and redraws all rows so only the matching row stays checked.
 */
package com.valrivel.xieyi.rtk_audio_connect;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valrivel.xieyi.rtk_audio_connect.database.EqIndexEntity;
import com.realsil.sdk.support.base.BaseRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EqIndexAdapter extends BaseRecyclerViewAdapter<EqIndexEntity, EqIndexAdapter.EqIndexViewHolder>{

    /**
     * Selected entry, or null when nothing matches. onBindViewHolder checks a row only when it
     * equals this entry.
     */
    private EqIndexEntity mCurEqIndex;

    public interface OnAdapterListener {
        void onItemClick(EqIndexEntity mCurEqIndex);
        void onDataSetChanged();
    }

    private OnAdapterListener adapterListener;

    public void setOnAdapterListener(OnAdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    public EqIndexAdapter(Context mContext, ArrayList<EqIndexEntity> mList) {
        super(mContext, mList);
    }

    @Override
    public EqIndexViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new EqIndexViewHolder(getLayoutInflater().inflate(R.layout.itemview_eq_index, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(EqIndexViewHolder viewHolder, int i) {
        EqIndexEntity mEqIndex = getEntity(i);
        boolean checked = mCurEqIndex != null && mCurEqIndex.equals(mEqIndex);
        viewHolder.tvName.setText(mEqIndex.getNickName());
        viewHolder.tvName.setChecked(checked);
    }

    public EqIndexEntity getCurEqIndex() {
        return mCurEqIndex;
    }

    public void setEntityList(ArrayList<EqIndexEntity> list, int eqIndex) {
        // Cleared first, so a null list, an empty list or an unmatched index leaves nothing
        // selected. For example, index 7 against entries 0 to 5 gives null.
        this.mCurEqIndex = null;
        if(list != null && list.size() > 0) {
            // The caller's list is sorted in place before it is passed on, so rows appear in
            // ascending eq index order.
            sort(list);
            for (EqIndexEntity e : list) {
                // If indexes repeat, the first match after sorting becomes current.
                if (e.getEqIndex() == eqIndex) {
                    this.mCurEqIndex = e;
                    break;
                }
            }
        }
        setEntityList(list);
        if(this.adapterListener != null) {
            this.adapterListener.onDataSetChanged();
        }
    }

    private void sort(ArrayList<EqIndexEntity> list) {
        if(list == null || list.size() < 1) {
            return;
        }
        Collections.sort(list, new Comparator<EqIndexEntity>() {
            @Override
            public int compare(EqIndexEntity o1, EqIndexEntity o2) {
                // Gives ascending order: comparing index 2 with 5 yields -3, so 2 comes first.
                return o1.getEqIndex() - o2.getEqIndex();
            }
        });
    }

    public class EqIndexViewHolder extends RecyclerView.ViewHolder {
        CheckedTextView tvName;

        public EqIndexViewHolder(View v) {
            super(v);
            tvName = v.findViewById(R.id.tvName);
            v.setOnClickListener(v1 -> {
                int position = getAdapterPosition();
                EqIndexEntity mEqIndex = getEntity(position);
                // A null entry for this position ends the click without changing the selection.
                if(mEqIndex == null) {
                    return;
                }
                mCurEqIndex = mEqIndex;
                if(adapterListener != null) {
                    adapterListener.onItemClick(mEqIndex);
                }
                // Redraws every row so the previously checked row is unchecked too.
                notifyDataSetChanged();
            });
        }

    }
}
