/*
 * Stores string settings in a plain text file in the app's private files folder, one "key:value"
 * line per setting. loadConfig re-reads the whole file on every call. A single-key write loads all
 * pairs, adds or replaces the key, and rewrites the file through writeBatchConfig(Map). One
 * instance is created from the first Context passed in, and later contexts are ignored. Static
 * helpers build storage paths under external storage.
 */
package cn.dradaria.music.externalutils;

import android.content.Context;
import android.os.Environment;

import cn.dradaria.music.util.BeanLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 配置文件的帮助类，提供配置文件的读写方法
 */
public class ConfigurationHelper {

    private Context mContext;
    /**
     * Holds the map from the latest readConfig call; each read replaces it with a fresh load from
     * the file.
     */
    private Map<String, String> mConfig;
    private static ConfigurationHelper mInstance;
    private String mConfigFilename;


    /**
     * The first caller's Context fixes the file location for the life of the process.
     */
    public static synchronized ConfigurationHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ConfigurationHelper(context);
        }
        return mInstance;
    }

    private ConfigurationHelper(Context context) {
        this.mContext = context;
        mConfigFilename = mContext.getFilesDir().getAbsolutePath() + File.separator + "baidumusic_config";
    }

    /**
     * 判断文件是否存在
     *
     * @param filename
     * @return
     */
    private boolean isFileExsit(String filename) {
        File file = new File(filename);
        return file.exists();
    }

    /**
     * 创建新文件
     *
     * @return true：创建新文件成功；false：创建新文件失败
     * @throws IOException
     */
    private boolean createFile() throws IOException {
        File file = new File(mConfigFilename);
        return file.createNewFile();
    }

    /**
     * 单个键值对写入配置文件。
     *
     * @param key
     * @param value
     * @throws IOException
     */
    public void writeConfig(String key, String value) throws IOException {

        // Creating the empty file first makes loadConfig return an empty map instead of null on
        // the very first write.
        if (!isFileExsit(mConfigFilename)) {
            createFile();
        }

        // The stored pairs are read back and rewritten together with this pair.
        Map<String, String> config = loadConfig();
        // Null here means the file exists but reading failed, so the write is refused rather than
        // wiping the stored pairs.
        if (config == null) {
            throw new IOException("cannot read config file");
        }
        config.put(key, value);
        writeBatchConfig(config);
    }

    /**
     * 批量写入配置信息到文件里。
     *
     * @param config 要写入的配置信息键值对。
     * @throws IOException 写文件异常时抛出异常。
     */
    public void writeBatchConfig(Map<String, String> config) throws IOException {
        if (null == config) {
            BeanLog.d("Configuration", "illegal params.");
            return;
        }

        if (!isFileExsit(mConfigFilename)) {
            createFile();
        }

        // FileWriter without append truncates the file, so only the pairs in the given map
        // survive; keys left out of it are lost.
        BufferedWriter bw = new BufferedWriter(new FileWriter(mConfigFilename));

        Iterator<String> iterator = config.keySet().iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = config.get(key);
            // A key containing ':' splits at its first colon on reload, while a value may contain
            // colons: key "a:b" with value "c" reads back as key "a", value "b:c". A null value is
            // written as the text "null".
            bw.write(key + ":" + value + "\n");
        }

        bw.close();
    }

    /**
     * 批量写入配置信息到文件里。
     *
     * @param keys   key的集合
     * @param values value的合集
     * @throws IOException 写文件异常时抛出异常。
     */
    public void writeBatchConfig(String[] keys, String[] values) throws IOException {
        // Null arrays or different lengths only log and write nothing, leaving the file as it was.
        if (null == keys || null == values || keys.length != values.length) {
            BeanLog.d("Configuration", "illegal params.");
            return;
        }

        if (!isFileExsit(mConfigFilename)) {
            createFile();
        }

        BufferedWriter bw = new BufferedWriter(new FileWriter(mConfigFilename));

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // A null key stops the loop, so that pair and every later pair are not written.
            if (null == key) {
                break;
            }
            String value = values[i];
            bw.write(key + ":" + value + "\n");
        }

        bw.close();
    }

    /**
     * 根据键值key获得value
     *
     * @param key
     * @return key不存在时返回null
     */
    public String readConfig(String key) {
        // Returns null both when the file does not exist and when the key is absent.
        mConfig = loadConfig();
        return (mConfig == null ? null : mConfig.get(key));
    }

    /**
     * 加载配置信息到内存里。
     *
     * @return 文件不存在或读文件异常时返回null。
     */
    private Map<String, String> loadConfig() {
        Map<String, String> configMap = null;

        if (isFileExsit(mConfigFilename)) {
            configMap = new HashMap<String, String>();

            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(mConfigFilename));
                String line;
                while ((line = br.readLine()) != null) {
                    // 每行格式为 key:value
                    int index = line.indexOf(':');
                    // Lines without a colon are skipped, and when a key repeats, the later line
                    // wins because HashMap.put overwrites.
                    if (index >= 0) {
                        configMap.put(line.substring(0, index), line.substring(index + 1));
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // On a read error the partial map is discarded, and callers get null.
                configMap = null;
            } catch (IOException e) {
                e.printStackTrace();
                configMap = null;
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {

                    }
                }
            }
        }

        return configMap;
    }


    /**
     * 获得音乐存储的根路径
     *
     * @return path
     */
    public static String getMusicBasePath() {
        // Fixed folder under the external storage root; nothing here checks that it exists or that
        // storage is mounted.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/baidu/music";
        return path;
    }

    /**
     * 获得音乐存储LRC文件的本地路径
     *
     * @return path
     */
    public static String getDefaultLyricPath() {
        return getMusicBasePath() + "/lyric";
    }

    /**
     * 获得音乐存储MusicFile文件的本地路径
     *
     * @return path
     */
    public static String getDefaultDownloadPath() {
        return getMusicBasePath() + "/download";
    }

}
