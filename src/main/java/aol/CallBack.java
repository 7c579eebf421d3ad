/*
 * Single-method hook through which a finished request hands back its outcome.
 */
package aol;

interface CallBack
{
	public void callBack(final Object para);
}
