/*
 * Shows a dialog with a titled vertical list of choices and reports the choice the user taps.
 * getInstance stores the title, the entity list and the listener on a new fragment, and onCreate
 * may replace the title from the arguments bundle. onCreateDialog inflates the layout, binds the
 * entities through the inner ChoiceAdapter and wraps the view in an AlertDialog. A tap travels
 * from the row's click listener to the adapter listener, then to the caller's OnDialogListener,
 * and the dialog then dismisses itself.
 */
package com.realsil.sdk.support.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseRecyclerViewAdapter;
import com.realsil.sdk.support.view.LineItemDecoration;

import java.util.ArrayList;

public class SingleChoiceDialogFragment extends DialogFragment {

    public static final String TAG="SingleChoiceDialogFragment";
    public static final String EXTRA_KEY_TITLE="title";

    private String mTitle;

    private RecyclerView mRecyclerView;
    private ChoiceAdapter mAdapter;

    private TextView tvTitle;

    private ArrayList<ChoiceEntity> mEntities;

    private OnDialogListener mOnDialogListener;

    public SingleChoiceDialogFragment(){

    }

    /**
     * Assigns the title, entities and listener directly to fields. The arguments bundle, when
     * given, is attached as is, and onCreate reads the title from it.
     */
    public static SingleChoiceDialogFragment getInstance(Bundle arguments, String title, ArrayList<ChoiceEntity> entities,
                                                         OnDialogListener onDialogListener){
        SingleChoiceDialogFragment instance=new SingleChoiceDialogFragment();
        if(arguments!=null){
            instance.setArguments(arguments);
        }

        instance.mTitle=title;

        instance.mEntities=entities;

        instance.mOnDialogListener=onDialogListener;

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When arguments exist, the title stored under EXTRA_KEY_TITLE replaces the one given to
        // getInstance. A bundle without that key sets the title to null, and the title view is
        // then hidden.
        Bundle arg=getArguments();
        if(arg!=null){
            mTitle=arg.getString(EXTRA_KEY_TITLE);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.rtk_support_ragment_single_choice, null);

        tvTitle = view.findViewById(R.id.tv_title);

        mRecyclerView = view.findViewById(R.id.listview);

        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.addItemDecoration(new LineItemDecoration(getContext(), LinearLayoutManager.VERTICAL, 8));

        // The adapter receives the same list the caller passed to getInstance.
        mAdapter=new ChoiceAdapter(getContext(), mEntities);
        mAdapter.setOnAdapterListener(new ChoiceAdapter.OnAdapterListener() {
            @Override
            public void onDataSetChanged() {

            }

            @Override
            public void onItemClick(ChoiceEntity entity) {
                if(entity!=null && mOnDialogListener!=null){
                    mOnDialogListener.onItemClick(entity);
                }
                // The dialog closes on every tap, even when the entity is null or no listener is
                // set, so a caller sees at most one selection per dialog.
                dismiss();
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        // An empty or null title sets the title view to GONE, so it takes no space in the layout.
        if(TextUtils.isEmpty(mTitle)) {
            tvTitle.setVisibility(View.GONE);
        }else{
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(mTitle);
        }

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }

    /**
     * One selectable item. value is the byte reported back with the choice. The label comes from
     * name, or from the string resource resId when name is empty. index stays 0 unless an index
     * constructor is used.
     */
    public static class ChoiceEntity{

        public int index;

        public byte value;

        public int resId;
        public String name;

        public int getIndex() {
            return index;
        }

        public byte getValue() {
            return value;
        }

        public void setValue(byte value) {
            this.value = value;
        }

        public int getResId() {
            return resId;
        }

        public void setResId(int resId) {
            this.resId = resId;
        }

        public ChoiceEntity(byte value, int resId){
            this.value=value;
            this.resId=resId;
        }

        public ChoiceEntity(int index, byte value, int resId){
            this.index=index;
            this.value=value;
            this.resId=resId;
        }

        public ChoiceEntity(byte value, String name){
            this.value=value;
            this.name=name;
        }

        public ChoiceEntity(int index, byte value, String name){
            this.index=index;
            this.value=value;
            this.name=name;
        }
    }

    /**
     * Binds ChoiceEntity items to rows and passes row taps to a single OnAdapterListener. Item
     * storage and getEntity come from BaseRecyclerViewAdapter.
     */
    private static class ChoiceAdapter extends BaseRecyclerViewAdapter<ChoiceEntity,
            ChoiceAdapter.ContentViewHolder> {

        private OnAdapterListener adapterListener;

        public void setOnAdapterListener(OnAdapterListener listener){
            this.adapterListener=listener;
        }

        public ChoiceAdapter(Context context, ArrayList<ChoiceEntity> dataList) {
            super(context, dataList);
        }

        @NonNull
        @Override
        public ContentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ContentViewHolder(getLayoutInflater().inflate(R.layout.rtk_support_itemview_single_choice, parent, false));
        }

        @Override
        public void onBindViewHolder(ContentViewHolder holder, int position) {
            ChoiceEntity entity=getEntity(position);

            // A non-empty name takes precedence over resId. The name constructors leave resId at
            // 0, so entities built with them need a non-empty name.
            if(!TextUtils.isEmpty(entity.name)){
                holder.tvName.setText(entity.name);
            }else{
                holder.tvName.setText(entity.resId);
            }
        }

        public class ContentViewHolder extends RecyclerView.ViewHolder {

            private TextView tvName;

            public ContentViewHolder(@NonNull View itemView) {
                super(itemView);

                tvName=itemView.findViewById(R.id.name);

                itemView.setOnClickListener((view)->{
                    // The position is read when the click happens, not captured at bind time, so
                    // it reflects any later inserts or removals. The entity is then looked up
                    // through the outer adapter instance.
                    int index=getAdapterPosition();

                    ChoiceEntity item= ChoiceAdapter.this.getEntity(index);

                    // A null entity produces no callback.
                    if(item==null){
                        return;
                    }

                    if(adapterListener!=null){
                        adapterListener.onItemClick(item);
                    }
                });
            }
        }

        public interface OnAdapterListener{
            /**
             * Part of the listener contract; the dialog's implementation leaves it empty.
             */
            void onDataSetChanged();

            void onItemClick(ChoiceEntity entity);
        }
    }

    public interface OnDialogListener{
        void onItemClick(ChoiceEntity entity);
    }
}
