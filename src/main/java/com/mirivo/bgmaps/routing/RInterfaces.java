/*
 * Callback contract with one method that an implementer uses to open the route-finding screen.
 */
package com.mirivo.bgmaps.routing;

public interface RInterfaces
{
	public void openFindRouteActivity();
}
