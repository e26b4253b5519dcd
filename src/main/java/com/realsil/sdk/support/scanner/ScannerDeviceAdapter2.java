/*
 * Feeds a RecyclerView from one flat list of DeviceEntityWrapper rows, in which section titles,
 * device rows and an empty row are all entries. Each wrapper carries a view type and an ORDER_*
 * value, and sort orders the list by that value and then by descending RSSI, so sorting alone
 * places each device under its title. setEntityList rebuilds the list from the two titles, the
 * empty row and one row per device, and appendEntity adds or updates a single device row; both
 * sort and then call notifyDataSetChanged. getItemViewType reads the type stored in each wrapper,
 * and a tap on a device row goes to OnAdapterListener.onItemClick.
 */
package com.realsil.sdk.support.scanner;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.support.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ScannerDeviceAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * ORDER_* values go into DeviceEntityWrapper.order, which takes part in equals and is the
     * primary key of sorting.
     */
    private static final int ORDER_BONDED_TITLE = 0;
    private static final int ORDER_BONDED_DEVICE = 1;

    private static final int ORDER_NEW_TITLE = 2;
    private static final int ORDER_NEW_DEVICE = 3;
    private static final int ORDER_EMPTY = 4;


    private final LayoutInflater mLayoutInflater;
    /**
     * Rows in display order once sorted; view position n is element n.
     */
    private List<DeviceEntityWrapper> entities = new ArrayList<>();
    private Context mContext;
    private OnAdapterListener adapterListener;

    public ScannerDeviceAdapter2(Context context, OnAdapterListener l) {
        mContext = context;
        adapterListener = l;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * The ordinals are stored in DeviceEntityWrapper.type and compared in onCreateViewHolder and
     * onBindViewHolder.
     */
    public enum ITEM_TYPE {
        ITEM_TYPE_CATEGORY,
        ITEM_TYPE_DEVICE,
        ITEM_TYPE_EMPTY;
    }

    public interface OnAdapterListener {
        void onDataSetChanged();

        void onItemClick(ExtendedBluetoothDevice device);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE.ITEM_TYPE_CATEGORY.ordinal()) {
            return new CategoryViewHolder(mLayoutInflater.inflate(R.layout.rtksdk_scanner_category, parent, false));
        } else if (viewType == ITEM_TYPE.ITEM_TYPE_DEVICE.ordinal()) {
            return new DeviceViewHolder(mLayoutInflater.inflate(R.layout.rtksdk_scanner_device, parent, false));
        } else if (viewType == ITEM_TYPE.ITEM_TYPE_EMPTY.ordinal()) {
            return new EmptyViewHolder(mLayoutInflater.inflate(R.layout.rtksdk_scanner_empty, parent, false));
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Title wrappers hold the title text in name and have a null device.
        if (holder.getItemViewType() == ITEM_TYPE.ITEM_TYPE_CATEGORY.ordinal()) {
            if (position == 0) {
                ((CategoryViewHolder) holder).tvTitle.setText(((DeviceEntityWrapper) getItemObject(position)).name);
            } else {
                ((CategoryViewHolder) holder).tvTitle.setText(((DeviceEntityWrapper) getItemObject(position)).name);
            }
        } else if (holder.getItemViewType() == ITEM_TYPE.ITEM_TYPE_DEVICE.ordinal()) {
            DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
            // Device wrappers carry the ExtendedBluetoothDevice; the holder keeps it so that a tap
            // can report it.
            ExtendedBluetoothDevice extendedBluetoothDevice = ((DeviceEntityWrapper) getItemObject(position)).device;
            BluetoothDevice device = extendedBluetoothDevice.device;
            deviceHolder.mDevice = extendedBluetoothDevice;

            String name = device.getName();
            if (!TextUtils.isEmpty(name)) {
                deviceHolder.tvName.setText(name);
            } else {
                deviceHolder.tvName.setText(R.string.unknown_device);
            }

            deviceHolder.tvAddress.setText(device.getAddress());

            // Bonded rows hide the signal icon whatever their rssi.
            if (extendedBluetoothDevice.isBonded) {
                deviceHolder.ivRssi.setVisibility(View.INVISIBLE);
            } else {
                // An rssi of exactly -1000 hides the icon; otherwise, for example, -90 gives 3700
                // / 147 = 25.17, truncated to level 25.
                if (extendedBluetoothDevice.rssi != -1000) {
                    // map RSSI in -127..20 dBm onto a 0..100 image level
                    int value = (int) (((extendedBluetoothDevice.rssi + 127f) * 100) / 147f);
                    deviceHolder.ivRssi.setImageLevel(value);
                    deviceHolder.ivRssi.setVisibility(View.VISIBLE);
                } else {
                    deviceHolder.ivRssi.setVisibility(View.INVISIBLE);
                }
            }
        } else if (holder.getItemViewType() == ITEM_TYPE.ITEM_TYPE_EMPTY.ordinal()) {
            return;
        } else {
            return;
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the title and empty rows: after setEntityList, 2 bonded and 3 new
        // devices give 3 + 5 = 8 rows.
        return entities != null ? entities.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null wrapper, which comes only from an empty list, maps to the empty type.
        DeviceEntityWrapper entityWrapper = (DeviceEntityWrapper) getItemObject(position);
        if (entityWrapper != null) {
            return entityWrapper.type;
        }
        return ITEM_TYPE.ITEM_TYPE_EMPTY.ordinal();
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public Object getItemObject(int position) {
        // With a non-empty list the position indexes it directly and throws outside 0..size-1.
        if (entities != null && entities.size() > 0) {
            return entities.get(position);
        } else {
            return null;
        }
    }

    /**
     * The list always starts with the bonded title, the available title and the empty row, even
     * when no device is bonded; the empty row's name is never displayed because empty rows are not
     * bound. Example: bonded B and new N1 (-50) and N2 (-80) sort to bonded title, B, available
     * title, N1, N2, empty.
     */
    public void setEntityList(List<ExtendedBluetoothDevice> deviceEntities) {
        clear();

        entities.add(new DeviceEntityWrapper(ITEM_TYPE.ITEM_TYPE_CATEGORY.ordinal(), ORDER_BONDED_TITLE, mContext.getString(R.string.rtksdk_scanner_subtitle_bonded_devices), null));
        entities.add(new DeviceEntityWrapper(ITEM_TYPE.ITEM_TYPE_CATEGORY.ordinal(), ORDER_NEW_TITLE, mContext.getString(R.string.rtksdk_scanner_subtitle_available_devices), null));
        entities.add(new DeviceEntityWrapper(ITEM_TYPE.ITEM_TYPE_EMPTY.ordinal(), ORDER_EMPTY, mContext.getString(R.string.rtksdk_scanner_subtitle_bonded_devices), null));

        if (deviceEntities != null) {
            Iterator<ExtendedBluetoothDevice> iterator = deviceEntities.iterator();
            while (iterator.hasNext()) {
                ExtendedBluetoothDevice entity = iterator.next();
                DeviceEntityWrapper entityWrapper;
                if (entity.isBonded) {
                    entityWrapper = new DeviceEntityWrapper(ITEM_TYPE.ITEM_TYPE_DEVICE.ordinal(), ORDER_BONDED_DEVICE, null, entity);
                } else {
                    entityWrapper = new DeviceEntityWrapper(ITEM_TYPE.ITEM_TYPE_DEVICE.ordinal(), ORDER_NEW_DEVICE, null, entity);
                }
                // Duplicates are detected through DeviceEntityWrapper.equals, meaning the same
                // type, the same order and an equal device.
                if (!entities.contains(entityWrapper)) {
                    entities.add(entityWrapper);
                }
            }
            sort(entities);
        }
        notifyDataSetChanged();
    }

    /**
     * Titles and the empty row come only from setEntityList; appending before that call builds a
     * list that holds device rows alone.
     */
    public void appendEntity(@Nullable ExtendedBluetoothDevice entity) {
        if (entity == null) {
            return;
        }

        if (entities == null) {
            entities = new ArrayList<>();
        }

        DeviceEntityWrapper entityWrapper;
        // The order follows isBonded, so under equals the same device in the other bonded state is
        // a different wrapper and gets its own row.
        if (entity.isBonded) {
            entityWrapper = new DeviceEntityWrapper(ITEM_TYPE.ITEM_TYPE_DEVICE.ordinal(), ORDER_BONDED_DEVICE, null, entity);
        } else {
            entityWrapper = new DeviceEntityWrapper(ITEM_TYPE.ITEM_TYPE_DEVICE.ordinal(), ORDER_NEW_DEVICE, null, entity);
        }
        // A new wrapper is added, the list sorted and the view notified. An existing one only gets
        // its device swapped before sorting again and notifying.
        if (!entities.contains(entityWrapper)) {
            entities.add(entityWrapper);
            sort(entities);
            notifyDataSetChanged();
        } else {
            int index = entities.indexOf(entityWrapper);
            if (index < 0) {
                return;
            } else {
                // The stored wrapper keeps its type, order and copied rssi/address; only device is
                // replaced, and sort then reads the new device's RSSI through device.getRssi.
                DeviceEntityWrapper storedWrapper = entities.get(index);
                storedWrapper.device = entity;
            }
            sort(entities);
            notifyDataSetChanged();
        }
    }

    /**
     * Order is the primary key, so each header comes before its devices and the empty row last.
     * Within one order, higher RSSI comes first.
     */
    private void sort(List<DeviceEntityWrapper> list) {
        if (list != null && list.size() >= 1) {
            Collections.sort(list, new Comparator<DeviceEntityWrapper>() {
                @Override
                public int compare(DeviceEntityWrapper lhs, DeviceEntityWrapper rhs) {
                    if (lhs.order > rhs.order) {
                        return 1;
                    } else if (lhs.order < rhs.order) {
                        return -1;
                    } else {
                        // Rows with a null device (titles and the empty row) compare equal to
                        // anything in the same order group; after setEntityList each of those
                        // groups holds a single row.
                        if (rhs.device != null && lhs.device != null) {
                            return rhs.device.getRssi() - lhs.device.getRssi();
                        } else {
                            return 0;
                        }
                    }
                }
            });
        }
    }

    /**
     * Empties or recreates the list without notifying the view; setEntityList notifies after it
     * refills the list.
     */
    public void clear() {
        if (entities != null) {
            entities.clear();
        } else {
            entities = new ArrayList<>();
        }
    }

    /**
     * Holder for one device row; mDevice is replaced on each bind, and a tap forwards it when both
     * it and the listener are set.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private ExtendedBluetoothDevice mDevice;

        private TextView tvName;
        private TextView tvType;
        private TextView tvAddress;
        private ImageView ivRssi;

        public DeviceViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.textview_name);
            tvType = itemView.findViewById(R.id.textview_type);
            ivRssi = itemView.findViewById(R.id.rssi);
            tvAddress = itemView.findViewById(R.id.textview_address);
            tvType.setVisibility(View.INVISIBLE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDevice != null && adapterListener != null) {
                        adapterListener.onItemClick(mDevice);
                    }
                }
            });
        }
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.tv_title);
        }
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * One row of the list: type selects the view holder, order fixes the sort group, name is the
     * title text for title rows, and device is set for device rows only.
     */
    public class DeviceEntityWrapper {
        private int type;
        private int order;
        private String name;
        private ExtendedBluetoothDevice device;
        /**
         * rssi and address are copied from device at construction; the device swap in appendEntity
         * does not update them.
         */
        public int rssi;
        public String address;

        public DeviceEntityWrapper(int type, int order, String name, ExtendedBluetoothDevice device) {
            this.type = type;
            this.order = order;
            this.name = name;
            this.device = device;
            if (device != null) {
                this.rssi = device.getRssi();
                this.address = device.getDevice().getAddress();
            }
        }

        /**
         * Two wrappers match when type and order are equal and their devices are both null or
         * equal by ExtendedBluetoothDevice.equals. A null or non-wrapper argument falls through to
         * Object.equals, which compares references and so returns false.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj instanceof DeviceEntityWrapper) {
                DeviceEntityWrapper entityWrapper = (DeviceEntityWrapper) obj;
                if (type == entityWrapper.type) {
                    if (order == entityWrapper.order) {
                        if (device == null) {
                            return entityWrapper.device == null;
                        } else {
                            return device.equals(entityWrapper.device);
                        }
                    }
                }
                return false;
            }
            return super.equals(obj);
        }
    }
}
