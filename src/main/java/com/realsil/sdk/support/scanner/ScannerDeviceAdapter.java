/*
 * Feeds a RecyclerView with scanned Bluetooth devices split into two sections: bonded devices
 * (isBonded true) and all others, each kept in its own list sorted by descending RSSI.
 * setEntityList replaces both lists and appendEntity merges one device at a time; both end in
 * notifyDataSetChanged. getItemCount, getItemViewType and getItemObject each derive the flat row
 * layout from the two list sizes, so they must stay in agreement: a title row, then the bonded
 * rows, then a second title and the scanned rows, with the bonded title and rows left out when
 * that list is empty. onCreateViewHolder and onBindViewHolder turn each row into a title or a
 * device row, and a tap on a device row goes to OnAdapterListener.onItemClick.
 */
package com.realsil.sdk.support.scanner;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.ObjectsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.support.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class ScannerDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater mLayoutInflater;
    /**
     * Non-bonded devices in display order, highest RSSI first; rows after the second title (or
     * after the only title) map into this list.
     */
    private List<ExtendedBluetoothDevice> scannerEntities = new ArrayList<>();
    /**
     * Bonded devices, also sorted by RSSI; while this list is empty the layout has no bonded title
     * and no bonded rows, and getItemObject tests it first.
     */
    private List<ExtendedBluetoothDevice> bondedEntities = new ArrayList<>();

    private Context mContext;
    private OnAdapterListener adapterListener;

    public ScannerDeviceAdapter(Context context, OnAdapterListener l) {
        mContext = context;
        adapterListener = l;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * The ordinals of these constants are the view-type ints that getItemViewType returns and that
     * onCreateViewHolder and onBindViewHolder compare against, so all three change together if the
     * constants are reordered.
     */
    public enum ITEM_TYPE {
        ITEM_TYPE_CATEGORY,
        ITEM_TYPE_DEVICE,
        ITEM_TYPE_EMPTY;
    }

    /**
     * Callback target; onItemClick receives the ExtendedBluetoothDevice bound to the tapped device
     * row.
     */
    public interface OnAdapterListener {
        void onDataSetChanged();

        void onItemClick(ExtendedBluetoothDevice device);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is one of the ITEM_TYPE ordinals from getItemViewType; each layout is inflated
        // without attaching it to parent, because RecyclerView attaches the row itself.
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
        // At title positions getItemObject returns a String, so the cast holds; which title it is
        // depends on whether the bonded list is empty.
        if (holder.getItemViewType() == ITEM_TYPE.ITEM_TYPE_CATEGORY.ordinal()) {
            if (position == 0) {
                ((CategoryViewHolder) holder).tvTitle.setText((String) getItemObject(position));
            } else {
                ((CategoryViewHolder) holder).tvTitle.setText((String) getItemObject(position));
            }
        } else if (holder.getItemViewType() == ITEM_TYPE.ITEM_TYPE_DEVICE.ordinal()) {
            DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
            // At device positions getItemObject returns an element of one of the two lists; the
            // holder keeps it so that a later tap reports the device that is shown.
            ExtendedBluetoothDevice extendedBluetoothDevice = (ExtendedBluetoothDevice) getItemObject(position);
            BluetoothDevice device = extendedBluetoothDevice.device;
            deviceHolder.mDevice = extendedBluetoothDevice;

            String name = device.getName();
            // A null or empty name falls back to the unknown_device string.
            if (!TextUtils.isEmpty(name)) {
                deviceHolder.tvName.setText(name);
            } else {
                deviceHolder.tvName.setText(R.string.unknown_device);
            }

            // The icon follows the major class of the device's BluetoothClass; PERIPHERAL and
            // every unlisted class both use the unknown icon.
            int major = device.getBluetoothClass().getMajorDeviceClass();
            switch (major) {
                case BluetoothClass.Device.Major.PHONE:
                    deviceHolder.ivDeviceType.setImageResource(R.mipmap.device_type_phone);
                    break;
                case BluetoothClass.Device.Major.COMPUTER:
                    deviceHolder.ivDeviceType.setImageResource(R.mipmap.device_type_computer);
                    break;
                case BluetoothClass.Device.Major.NETWORKING:
                    deviceHolder.ivDeviceType.setImageResource(R.mipmap.device_type_network);
                    break;
                case BluetoothClass.Device.Major.AUDIO_VIDEO:
                    deviceHolder.ivDeviceType.setImageResource(R.mipmap.device_type_av);
                    break;
                case BluetoothClass.Device.Major.TOY:
                    deviceHolder.ivDeviceType.setImageResource(R.mipmap.device_type_toy);
                    break;
                case BluetoothClass.Device.Major.HEALTH:
                    deviceHolder.ivDeviceType.setImageResource(R.mipmap.device_type_health);
                    break;
                case BluetoothClass.Device.Major.PERIPHERAL:
                    deviceHolder.ivDeviceType.setImageResource(R.mipmap.device_type_unknown);
                    break;
                case BluetoothClass.Device.Major.IMAGING:
                    deviceHolder.ivDeviceType.setImageResource(R.mipmap.device_type_imaging);
                    break;
                case BluetoothClass.Device.Major.WEARABLE:
                    deviceHolder.ivDeviceType.setImageResource(R.mipmap.device_type_wear);
                    break;
                default:
                    deviceHolder.ivDeviceType.setImageResource(R.mipmap.device_type_unknown);
                    break;
            }

            deviceHolder.tvAddress.setText(device.getAddress());

            // Bonded rows hide the signal icon whatever their rssi.
            if (extendedBluetoothDevice.isBonded) {
                deviceHolder.ivRssi.setVisibility(View.INVISIBLE);
            } else {
                // An rssi of exactly -1000 also hides the icon. Otherwise, for example, rssi -60
                // gives (67 × 100) / 147 = 45.58, truncated to level 45; -127 gives 0 and 20 gives
                // 100.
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
            // Empty rows have nothing to bind.
            return;
        } else {
            return;
        }
    }

    @Override
    public int getItemCount() {
        // Each section counts its devices plus one title row. Example: 2 bonded and 3 scanned give
        // 3 + 4 = 7 rows; with no bonded devices only the scanned section's 4 rows remain.
        int bondedCount = bondedEntities != null ? bondedEntities.size() + 1 : 1;
        int scannerCount = scannerEntities != null ? scannerEntities.size() + 1 : 2;
        if (bondedCount == 1) {
            return scannerCount;
        } else {
            return bondedCount + scannerCount;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always a title; when bonded devices exist, position bonded.size() + 1 is
        // the second title (3 in the 2-bonded example).
        if (position == 0) {
            return ITEM_TYPE.ITEM_TYPE_CATEGORY.ordinal();
        } else if (!bondedEntities.isEmpty() && position == bondedEntities.size() + 1) {
            return ITEM_TYPE.ITEM_TYPE_CATEGORY.ordinal();
        } else if (position == getItemCount() - 1 && scannerEntities.isEmpty()) {
            return ITEM_TYPE.ITEM_TYPE_EMPTY.ordinal();
        } else {
            return ITEM_TYPE.ITEM_TYPE_DEVICE.ordinal();
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Maps a flat position back to its content, either a String title or an
     * ExtendedBluetoothDevice. The position must be below getItemCount, since the list get calls
     * throw for anything past the end.
     */
    public Object getItemObject(int position) {
        if (bondedEntities.isEmpty()) {
            if (position == 0) {
                return mContext.getString(R.string.rtksdk_scanner_subtitle_available_devices);
            } else {
                return scannerEntities.get(position - 1);
            }
        } else {
            // index is the second title's position. In the 2-bonded, 3-scanned example, positions
            // 1–2 read bonded[0..1], 3 is the title, and 4–6 read scanner[0..2] through position -
            // 3 - 1.
            int index = bondedEntities.size() + 1;
            if (position == 0) {
                return mContext.getString(R.string.rtksdk_scanner_subtitle_bonded_devices);
            } else if (position < index) {
                return bondedEntities.get(position - 1);
            } else if (position == index) {
                return mContext.getString(R.string.rtksdk_scanner_subtitle_available_devices);
            } else {
                return scannerEntities.get(position - index - 1);
            }
        }
    }

    /**
     * Replaces both sections: clears them, routes each device by isBonded, drops duplicates found
     * by the lists' contains (equals of ExtendedBluetoothDevice), sorts both and refreshes. A null
     * argument leaves both sections empty but still notifies.
     */
    public void setEntityList(List<ExtendedBluetoothDevice> entities) {
        clear();
        if (entities != null) {
            Iterator<ExtendedBluetoothDevice> iterator = entities.iterator();
            while (iterator.hasNext()) {
                ExtendedBluetoothDevice entity = iterator.next();
                if (entity.isBonded) {
                    if (!bondedEntities.contains(entity)) {
                        bondedEntities.add(entity);
                    }
                } else {
                    if (!scannerEntities.contains(entity)) {
                        scannerEntities.add(entity);
                    }
                }
            }
            sort(bondedEntities);
            sort(scannerEntities);
        }
        notifyDataSetChanged();
    }

    /**
     * A new device is added to its section. A known device has its stored entry updated in place.
     * The section is sorted again and the view is refreshed in both cases.
     */
    public void appendEntity(@Nullable ExtendedBluetoothDevice entity) {
        // A null device is ignored and no refresh happens.
        if (entity == null) {
            return;
        }
        if (entity.isBonded) {
            if (bondedEntities == null) {
                bondedEntities = new ArrayList<>();
            }
            // contains and indexOf rely on ExtendedBluetoothDevice.equals, so the stored entry
            // found below can be a different object from entity.
            if (!bondedEntities.contains(entity)) {
                bondedEntities.add(entity);
                // A newly added device triggers one refresh here and another after the sort below.
                notifyDataSetChanged();
            } else {
                int index = bondedEntities.indexOf(entity);
                if (index >= 0) {
                    ExtendedBluetoothDevice storedEntity = bondedEntities.get(index);
                    // The stored entry is rewritten only when its name or scanRecord differ; a
                    // change in rssi alone keeps the old rssi and so the old sort position.
                    // Objects.equals needs API 19 (KITKAT); older versions use ObjectsCompat,
                    // which compares the same way.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (!Objects.equals(storedEntity.name, entity.name) || !Arrays.equals(storedEntity.scanRecord, entity.scanRecord)) {
                            storedEntity.name = entity.name;
                            storedEntity.rssi = entity.rssi;
                            storedEntity.device = entity.device;
                            storedEntity.scanRecord = entity.scanRecord;
                        }
                    } else {
                        if (!ObjectsCompat.equals(storedEntity.name, entity.name)
                                || !Arrays.equals(storedEntity.scanRecord, entity.scanRecord)) {
                            storedEntity.name = entity.name;
                            storedEntity.rssi = entity.rssi;
                            storedEntity.device = entity.device;
                            storedEntity.scanRecord = entity.scanRecord;
                        }
                    }
                }
            }
            sort(bondedEntities);
            notifyDataSetChanged();
        } else {
            if (scannerEntities == null) {
                scannerEntities = new ArrayList<>();
            }
            // Same flow as the bonded branch, applied to scannerEntities.
            if (!scannerEntities.contains(entity)) {
                scannerEntities.add(entity);
                notifyDataSetChanged();
            } else {
                int index = scannerEntities.indexOf(entity);
                if (index >= 0) {
                    ExtendedBluetoothDevice storedEntity = scannerEntities.get(index);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (!Objects.equals(storedEntity.name, entity.name) || !Arrays.equals(storedEntity.scanRecord, entity.scanRecord)) {
                            storedEntity.name = entity.name;
                            storedEntity.rssi = entity.rssi;
                            storedEntity.device = entity.device;
                            storedEntity.scanRecord = entity.scanRecord;
                        }
                    } else {
                        if (!ObjectsCompat.equals(storedEntity.name, entity.name)
                                || !Arrays.equals(storedEntity.scanRecord, entity.scanRecord)) {
                            storedEntity.name = entity.name;
                            storedEntity.rssi = entity.rssi;
                            storedEntity.device = entity.device;
                            storedEntity.scanRecord = entity.scanRecord;
                        }
                    }
                }
            }
            sort(scannerEntities);
            notifyDataSetChanged();
        }
    }

    /**
     * Sorts in place by getRssi, highest first: rhs - lhs is negative when lhs is stronger, e.g.
     * lhs -40 and rhs -70 give -30, so -40 comes first. Collections.sort is stable, so devices
     * with equal RSSI keep their insertion order.
     */
    private void sort(List<ExtendedBluetoothDevice> list) {
        if (list != null && list.size() >= 1) {
            Collections.sort(list, new Comparator<ExtendedBluetoothDevice>() {
                @Override
                public int compare(ExtendedBluetoothDevice lhs, ExtendedBluetoothDevice rhs) {
                    return rhs.getRssi() - lhs.getRssi();
                }
            });
        }
    }

    /**
     * Empties both lists, or creates them if null, without notifying the view; setEntityList
     * notifies after it refills them.
     */
    public void clear() {
        if (bondedEntities != null) {
            bondedEntities.clear();
        } else {
            bondedEntities = new ArrayList<>();
        }

        if (scannerEntities != null) {
            scannerEntities.clear();
        } else {
            scannerEntities = new ArrayList<>();
        }
    }

    /**
     * Holder for one device row; mDevice is reassigned on every bind, so after recycling it points
     * at the device most recently bound.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private ExtendedBluetoothDevice mDevice;

        private ImageView ivDeviceType;
        private TextView tvName;
        private TextView tvType;
        private TextView tvAddress;
        private ImageView ivRssi;

        public DeviceViewHolder(View itemView) {
            super(itemView);

            ivDeviceType = itemView.findViewById(R.id.ivDeviceType);
            tvName = itemView.findViewById(R.id.textview_name);
            tvType = itemView.findViewById(R.id.textview_type);
            ivRssi = itemView.findViewById(R.id.rssi);
            tvAddress = itemView.findViewById(R.id.textview_address);
            // The type label is hidden in every device row.
            tvType.setVisibility(View.INVISIBLE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps before the first bind, or with no listener set, do nothing.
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
}
