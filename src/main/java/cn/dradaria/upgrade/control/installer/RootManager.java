/*
 * Runs shell commands through su and reports each outcome as a Result. hasRooted only looks for an
 * su file and never runs it. grantPermission and installPackage each start a new su process
 * through runAsRoot, which sends it one command, gathers what it prints and its exit code, and
 * destroys the process in every case.
 */
package cn.dradaria.upgrade.control.installer;

import cn.dradaria.upgrade.utils.ULog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Installs packages as root through su, on devices that have it.
 */
public class RootManager {
    /**
     * These paths are checked in this order, and the first one that exists counts as a rooted
     * device.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"
    };

    private static RootManager sInstance;

    public static synchronized RootManager getInstance() {
        if (sInstance == null) {
            sInstance = new RootManager();
        }
        return sInstance;
    }

    public boolean hasRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks until the user answers su's request; true when the command ran as root.
     */
    public boolean grantPermission() {
        Result result = runAsRoot("id");
        // Exit code 0 alone is not enough here: the output of id must also show uid=0.
        return result.getResult() && result.getMessage().contains("uid=0");
    }

    public Result installPackage(String apkPath) {
        // The path goes inside double quotes with any quote in it escaped, so a path with spaces
        // stays one argument; -r replaces an installed package.
        return runAsRoot("pm install -r \"" + apkPath.replace("\"", "\\\"") + "\"");
    }

    private Result runAsRoot(String command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            // Ending the su shell with exit closes its output, so both read loops reach end of
            // stream and waitFor returns.
            os.writeBytes("exit\n");
            os.flush();
            StringBuilder output = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
            BufferedReader errors = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while ((line = errors.readLine()) != null) {
                output.append(line).append('\n');
            }
            int exit = process.waitFor();
            String message = output.toString().trim();
            ULog.i("su " + command + " exit " + exit + ": " + message);
            // Output that contains "Failure" counts as a failure even when su exits with 0.
            return new Result(exit == 0 && !message.contains("Failure"), message);
        } catch (Exception e) {
            ULog.e("su " + command + " failed: " + e.getMessage());
            // Any exception, such as su missing, gives false; String.valueOf turns a null message
            // into "null".
            return new Result(false, String.valueOf(e.getMessage()));
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
