package com.brinotra.fragment;

/**
 * CommentFragment calls this with the total comment count, including zero, when the host activity
 * implements it.
 */
public interface IFragmentCallBack {

	/**
	 * 返回评论条数
	 * @param iCount：评论总条数
	 */
	public void CallBack(int iCount);
	
}
