/*
 * Static helpers for song requests: they choose an endpoint by request type and quality, build a
 * digest of a song request URL, clamp page sizes and compose download file names.
 */
package cn.dradaria.music.externalutils;

public class MusicHelper {

    public static String getMusicUrl(int requestType, boolean useHQ) {
        // HQ requests for song info or download use the HTTPS endpoints.
        if (useHQ) {
            if (requestType == 2) {
                return "https://openapi.baidu.com/rest/2.0/music/song/down?";
            }
            if (requestType == 1) {
                return "https://openapi.baidu.com/rest/2.0/music/song/getInfos?";
            }
        }
        // Without HQ, or for any type other than 1 or 2, the plain HTTP endpoints apply: type 2
        // gives download, type 1 gives song info and anything else gives base info.
        return (requestType == 2) ? "http://openapi.baidu.com/rest/2.0/music/song/down?"
                : ((requestType == 1) ? "http://openapi.baidu.com/rest/2.0/music/song/getInfos?"
                        : "http://openapi.baidu.com/rest/2.0/music/song/baseInfo?");
    }

    public static String getSongUrlDigest(long songId, int requestType, String bitrate) {
        // bitrate must be a decimal integer string, or parseInt throws. Values above 128 select
        // the HQ endpoint; for example, "320" with type 2 gives the HTTPS download URL followed by
        // "&songid=" and the id.
        String baseUrl = getMusicUrl(requestType, Integer.parseInt(bitrate) > 128);
        StringBuilder builder = new StringBuilder();
        builder.append(baseUrl).append("&songid=")
                .append(Long.toString(songId));
        return MD5Util.encode(builder.toString());
    }

    public static int getPageSize(int size) {
        // Non-positive sizes become 10 and anything from 100 up becomes 100; for example, 0 gives
        // 10, 250 gives 100 and 30 stays 30.
        size = (size <= 0) ? 10 : size;
        size = (size >= 100) ? 100 : size;
        return size;
    }
    
    public static String generateFileName(String songName, String artist, String album, String bitrate, String ext){
        
        // Non-empty parts are joined with "-", and ext is appended with no separator, so it must
        // carry its own dot: "Song","Artist",null,"320",".mp3" gives "Song-Artist-320.mp3" before
        // filtering.
        String fileName = "";
        
        if(!TextUtil.isEmpty(songName)){
        	fileName += songName;
        }
        
        if(!TextUtil.isEmpty(artist)){
        	if(!TextUtil.isEmpty(fileName)){
        		fileName += "-";
        	}
        	fileName += artist;
        }
        
        if(!TextUtil.isEmpty(album)){
        	if(!TextUtil.isEmpty(fileName)){
        		fileName += "-";
        	}
        	fileName += album;
        }
        
        if(!TextUtil.isEmpty(bitrate)){
        	if(!TextUtil.isEmpty(fileName)){
        		fileName += "-";
        	}
        	fileName += bitrate;
        }
        
        if(!TextUtil.isEmpty(ext)){        
        	fileName += ext;
        }
        
        return FileUtil.filterFileName(fileName);
        
    }

}
