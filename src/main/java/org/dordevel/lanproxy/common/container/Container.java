/*
 * Lifecycle of a server part: start brings it up, stop shuts it down.
 */
package org.dordevel.lanproxy.common.container;

public interface Container {

    void start();

    void stop();
}
