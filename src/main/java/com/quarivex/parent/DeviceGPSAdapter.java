/*
 * Shows one GPS switch per entry, with an extra first entry for the kid's own phone. The
 * constructor builds that entry from the member sync cache of the last selected member. Binding
 * maps position 0 to it and every other position p to deviceList.get(p - 1), which is why the
 * count is the list size plus one. A toggle updates the bound Device and calls saveFlag on the
 * context, so mCtx must be a GPS_Activity.
 */
package com.quarivex.parent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kid's own GPS switch first (device id 0, the member cache's "gps"), then one per device.
 * Toggling a switch sends the new flag for it through the host GPS_Activity's saveFlag.
 */
public class DeviceGPSAdapter extends RecyclerView.Adapter<DeviceGPSAdapter.GPSDeviceViewHolder> {

    private Context mCtx;
    private List<Device> deviceList;
    private Device kid;

    public DeviceGPSAdapter(Context mCtx, List<Device> deviceList) {
        this.mCtx = mCtx;
        this.deviceList = deviceList;
        int memberId = SharedPrefManager.getInstance(mCtx).getLastMemberID();
        try {
            JSONObject cache = new JSONObject(SharedPrefManager.getInstance(mCtx).getMemberSyncCache(memberId));
            // Reads the name from "member" and the flag from "gps.enabled" in the cached sync JSON
            // of the last selected member.
            kid = new Device(0, memberId, cache.getJSONObject("member").getString("name"), cache.getJSONObject("gps").getInt("enabled"));
        } catch (JSONException e) {
            // If the cache cannot be parsed or lacks those keys, the entry still appears, with an
            // empty name and GPS off.
            kid = new Device(0, memberId, "", 0);
        }
    }

    @Override
    public GPSDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mCtx).inflate(R.layout.gps_device_list_layout, null);
        return new GPSDeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GPSDeviceViewHolder holder, int position) {
        // For example, position 3 shows deviceList.get(2), because position 0 is taken by the
        // kid's entry.
        final Device device = position == 0 ? kid : deviceList.get(position - 1);

        holder.swDevice.setText(device.getName());

        // The listener is cleared first, so setting the bound state does not send anything.
        holder.swDevice.setOnCheckedChangeListener(null);
        holder.swDevice.setChecked(device.getGPSEnabled() == 1);

        holder.swDevice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updating the Device first means a recycled row that is rebound later shows the
                // new state, even before anything is reloaded.
                device.setGps_enabled(isChecked ? 1 : 0);
                ((GPS_Activity) mCtx).saveFlag(device.getId(), isChecked ? 1 : 0);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The +1 is the kid's entry, so an empty device list still shows one switch.
        return deviceList.size() + 1;
    }

    class GPSDeviceViewHolder extends RecyclerView.ViewHolder {
        MaterialSwitch swDevice;

        GPSDeviceViewHolder(View itemView) {
            super(itemView);

            swDevice = (MaterialSwitch) itemView.findViewById(R.id.device);
        }
    }
}
