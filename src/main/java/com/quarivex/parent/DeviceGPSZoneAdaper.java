package com.quarivex.parent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.List;

/**
 * Shows one switch per device. Toggling a switch edits that Device in the shared list in place and
 * marks it changed, so whoever passed in the list reads the result from it.
 */
public class DeviceGPSZoneAdaper extends RecyclerView.Adapter<DeviceGPSZoneAdaper.GPSZoneDeviceViewHolder> {

    private Context mCtx;
    private List<Device> deviceList;

    //getting the context and device list with constructor
    public DeviceGPSZoneAdaper(Context mCtx, List<Device> deviceList) {
        this.mCtx = mCtx;
        this.deviceList = deviceList;
    }

    @Override
    public GPSZoneDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mCtx).inflate(R.layout.gps_device_list_layout, null);
        return new GPSZoneDeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GPSZoneDeviceViewHolder holder, int position) {
        //getting the device from the current position
        final Device device = deviceList.get(position);

        //binding the data with the viewholder views
        holder.swDevice.setText(device.getName());

        // Only the value 1 counts as enabled; any other value shows the switch off. The listener
        // of an earlier binding is cleared first, so setting the state changes no device.
        holder.swDevice.setOnCheckedChangeListener(null);
        holder.swDevice.setChecked(device.getGPSEnabled() == 1);

        // Writes 1 or 0 back into the device and flags it as changed; nothing is sent from here.
        holder.swDevice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                device.setGps_enabled(isChecked ? 1 : 0);
                device.setChanged(true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    class GPSZoneDeviceViewHolder extends RecyclerView.ViewHolder {
        MaterialSwitch swDevice;

        public GPSZoneDeviceViewHolder(View itemView) {
            super(itemView);

            swDevice = (MaterialSwitch) itemView.findViewById(R.id.device);
        }
    }
}
