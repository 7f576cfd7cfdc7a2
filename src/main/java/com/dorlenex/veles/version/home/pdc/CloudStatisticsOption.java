/*
 * Request settings that pair an email address, checked by the ValidEmail constraint, with a set of
 * StatisticsFlag values, on top of whatever Entity provides.
 */
package com.dorlenex.veles.version.home.pdc;

import com.dorlenex.veles.validation.ValidEmail;
import com.dorlenex.veles.version.Entity;

import java.util.EnumSet;

public class CloudStatisticsOption extends Entity
{
    @ValidEmail
    private String email;
    /**
     * Null until setStatisticsFlag runs; that setter replaces the whole set with the caller's set
     * rather than adding one flag.
     */
    private EnumSet<StatisticsFlag> statisticsFlags;

    public EnumSet<StatisticsFlag> getStatisticsFlags()
    {
        return statisticsFlags;
    }

    public void setStatisticsFlag(EnumSet<StatisticsFlag> statisticsFlags)
    {
        this.statisticsFlags = statisticsFlags;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    @Override
    public String toString()
    {
        return "CloudStatisticsOption{" +
            "email='" + email + '\'' +
            ", statisticsFlags=" + statisticsFlags +
            '}';
    }

    public static enum StatisticsFlag
    {
        STATS_NETWORK_DEVICES,
        STATS_USER_DEVICES,
        STATS_TOTAL_TRAFFIC,
        STATS_TOTAL_TRAFFIC_DETAIL,
        STATS_TOTAL_TRAFFIC_PER_NETWORK_DEVICE;

        /**
         * Contains all five constants; as a static EnumSet it is a single instance shared by every
         * caller.
         */
        public static final EnumSet<StatisticsFlag> ALL_OPTS = EnumSet.allOf(StatisticsFlag.class);
    }
}
