/*
 * Callback that receives the index of the page now showing; IntroductionViewController implements
 * it.
 */
package com.brimenex.common;

public interface OnViewChangeListener 
{
	public abstract void OnViewChange(int view);
}
