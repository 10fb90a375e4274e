package cn.dradaria.music.adapter.fusion;

/**
 * Description:定义获得搜索的KeyWordListener
 */

public interface IGetSearchKeyWordListener {
    /**
     * 获得搜索词汇
     * @return 搜索词汇
     */
    public String getKeyWord();
}
