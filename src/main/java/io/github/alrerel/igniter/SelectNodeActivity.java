/*
 * A node picker. It parses the config cached under pref 02, lists its endpoints with flag, region
 * and remark, and pings every node in parallel on the shared executor. Each finished ping stores
 * its time and redraws the list on the UI thread. A tap returns the chosen endpoint as a
 * serializable extra with RESULT_OK and finishes the activity.
 */
package io.github.alrerel.igniter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.ConfigManager;
import app.config.ResourceIds;
import app.config.ServerEndpoint;

import executor.TaskRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Lists the cached config's nodes with their connect times; a tap returns the node. */
public class SelectNodeActivity extends AppCompatActivity {
    public static final String EXTRA_NODE = "node";
    /**
     * Written from background threads, hence a concurrent map; it is keyed by object identity,
     * because ServerEndpoint overrides neither equals nor hashCode.
     */
    private final Map<ServerEndpoint, Long> times = new ConcurrentHashMap<>();
    private ArrayAdapter<ServerEndpoint> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<ServerEndpoint> nodes = ConfigManager.parseEncodedServerConfig(ConfigManager.getRawPref(this, "02")).endpoints;
        adapter = new ArrayAdapter<ServerEndpoint>(this, android.R.layout.simple_list_item_1, nodes) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                ServerEndpoint node = getItem(position);
                row.setCompoundDrawablesWithIntrinsicBounds(ConfigManager.getResourceIdForKey(node.remark), 0, 0, 0);
                row.setCompoundDrawablePadding(20);
                Integer region = ResourceIds.nameToResId.get(node.remark);
                Long time = times.get(node);
                // No entry yet shows nothing. A time of 10000000 or more shows the ping_failed
                // text; any smaller value is formatted with ping_ms, so 85 is passed as its
                // argument.
                String timeText = time == null ? "" : time >= 10000000L ? getString(R.string.ping_failed) : getString(R.string.ping_ms, time);
                // Unknown remarks get no region prefix; remark de gives the region_de name, a
                // space, de, two spaces, then the time text.
                row.setText((region == null ? "" : getString(region) + " ") + node.remark + "  " + timeText);
                return row;
            }
        };
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_NODE, adapter.getItem(position)));
            finish();
        });
        setContentView(list);
        for (ServerEndpoint node : nodes) {
            TaskRunner.Holder.instance.executor.execute(() -> {
                // pingFastestHost blocks, so it runs on the executor, while notifyDataSetChanged
                // has to run on the UI thread.
                times.put(node, ConfigManager.pingFastestHost(node));
                runOnUiThread(adapter::notifyDataSetChanged);
            });
        }
    }
}
