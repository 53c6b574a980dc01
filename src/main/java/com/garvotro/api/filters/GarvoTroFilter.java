package com.garvotro.api.filters;

import com.garvotro.api.entity.WPLocationEntity;

import java.util.LinkedList;

/**
 * 定位位置的过滤器
 */
public interface GarvoTroFilter {

	/**
	 * 对容器内的定位坐标的过滤
	 * 
	 * @param locationList
	 *            要过滤的定位坐标容器
	 * @return 过滤后的定位坐标
	 */
	WPLocationEntity onFilter(LinkedList<WPLocationEntity> locationList);
	
}
