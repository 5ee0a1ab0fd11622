/*
 * Shows a node on the main screen: the status text gets the region name and remark, and the start
 * button gets the remark's flag drawable.
 */
package action;

import app.config.ConfigManager;

import io.github.alrerel.igniter.MainActivity;

/** Shows the node's region name and remark, and its flag on the start button. */
public class NodeInfoTask implements Runnable {
    public final MainActivity activity;
    public final String remark;
    public final String regionName;

    public NodeInfoTask(MainActivity activity, String remark, String regionName) {
        this.activity = activity;
        this.remark = remark;
        this.regionName = regionName;
    }

    @Override
    public void run() {
        // An empty region name shows only the remark; region "Japan" with remark jp gives "Japan
        // jp". regionName must not be null, or isEmpty throws.
        activity.statusView.setText(regionName.isEmpty() ? remark : regionName + " " + remark);
        activity.startButton.setImageResource(ConfigManager.getResourceIdForKey(remark));
    }
}
