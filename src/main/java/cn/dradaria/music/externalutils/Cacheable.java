package cn.dradaria.music.externalutils;

/**
 * @define 该接口的实现类可以被缓存
 *
 */
public interface Cacheable {

	/**
	 *
	 * buildCacheData:(构建缓存数据).
	 *
	 * @return 缓存的数据
	 */
	public String buildCacheData();

	/**
	 *
	 * parseCacheData:(根据缓存的JSON数据创建对象)
	 *
	 * @param data
	 * @return 返回当前对象，已填充了数据
	 */
	public Cacheable parseCacheData(String data);

	/**
	 *
	 * calculateMemSize:(计算内存消耗)
	 *
	 * @return 内存消耗
	 */
	public long calculateMemSize();

	/**
	 *
	 * isCacheable:(该对象是否值得缓存)
	 *
	 * @return 是 返回 true，否 false
	 */
	public boolean isCacheable();
}
