package com.dorlenex.inspot.main.view;

/**
 * Component or class, which implements this shall support network status on different levels
 * and circumstances
 *
 */
public interface SupportNetworkStatus {

    /**
     * Flag to set the network status listening as not important. When set no flags will be
     * changed to propagate the network status. This means that:
     * Triggers which employ network status will not be triggered even if network carries the expected value
     * @param ignoreNetworkStatus Set to enable/disable the network status listener
     */
    void setIgnoreNetworkStatus(boolean ignoreNetworkStatus);

    /**
     * Flag to set the network status listening as in when ignored. If this is set to true
     * network status flag will be kept.
     * This will provide insight of current status.
     * @param listenWhenNetworkStatusIsIgnored Set to enable/disable the network status listening (keeping and insight)
     */
    void setListenWhenNetworkStatusIsIgnored(boolean listenWhenNetworkStatusIsIgnored);
}
