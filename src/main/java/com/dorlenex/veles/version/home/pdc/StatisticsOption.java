/*
 * Describes a statistics request: start and end values as longs, a list of StatisticsDataType
 * values, a device id and an email checked by ValidEmail. equals and hashCode cover all five
 * fields, so two options match only when every field matches, with two nulls counting as equal.
 */
package com.dorlenex.veles.version.home.pdc;

import com.dorlenex.veles.validation.ValidEmail;

import java.util.List;

public class StatisticsOption
{
    /**
     * Both bounds default to 0 with the no-arg constructor, and nothing here checks that startDate
     * is at or before endDate.
     */
    private long startDate;
    private long endDate;
    /**
     * Compared with List.equals, so order and duplicates matter: [CPU, HDD] is not equal to [HDD,
     * CPU].
     */
    private List<StatisticsDataType> statisticsTypeList;
    private String deviceId;
    @ValidEmail
    private String email;

    public StatisticsOption()
    {
    }

    /**
     * Stores the list reference as given, so later changes to the caller's list show through this
     * option.
     */
    public StatisticsOption(long startDate, long endDate, List<StatisticsDataType> statisticsTypeList, String deviceId, String email)
    {
        this.startDate = startDate;
        this.endDate = endDate;
        this.statisticsTypeList = statisticsTypeList;
        this.deviceId = deviceId;
        this.email = email;
    }

    public long getStartDate()
    {
        return startDate;
    }

    public void setStartDate(long startDate)
    {
        this.startDate = startDate;
    }

    public long getEndDate()
    {
        return endDate;
    }

    public void setEndDate(long endDate)
    {
        this.endDate = endDate;
    }

    public List<StatisticsDataType> getStatisticsTypeList()
    {
        return statisticsTypeList;
    }

    public void setStatisticsTypeList(List<StatisticsDataType> statisticsTypeList)
    {
        this.statisticsTypeList = statisticsTypeList;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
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
        return "StatisticsOption{" +
            "email='" + email + '\'' +
            ", startDate=" + startDate +
            ", endDate=" + endDate +
            ", statisticsTypeList=" + statisticsTypeList +
            ", deviceId='" + deviceId + '\'' +
            '}';
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;

        if (this == o)
            result = true;
        else if (o == null || getClass() != o.getClass())
            result = false;
        else
        {
            StatisticsOption that = (StatisticsOption) o;

            // Fields are checked in a fixed order; the first mismatch sets false and skips the
            // remaining checks, and result becomes true only when all five match.
            if (startDate != that.startDate)
                result = false;
            else if (endDate != that.endDate)
                result = false;
            else if (email != null ? !email.equals(that.email) : that.email != null)
                result = false;
            else if (statisticsTypeList != null ? !statisticsTypeList.equals(that.statisticsTypeList) : that.statisticsTypeList != null)
                result = false;
            else if (deviceId != null ? !deviceId.equals(that.deviceId) : that.deviceId != null)
                result = false;
            else
                result = true;
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // Starts from email and folds in each other field with the multiplier 31, covering the
        // same five fields that equals compares, so equal options get equal hashes.
        int result = email != null ? email.hashCode() : 0;
        // Reduces the 64-bit long to an int by XOR-ing its high and low halves; for example,
        // startDate 1 gives 1 ^ 0 = 1.
        result = 31 * result + (int) (startDate ^ (startDate >>> 32));
        result = 31 * result + (int) (endDate ^ (endDate >>> 32));
        // List.hashCode depends on element order, which matches the order-sensitive list
        // comparison in equals.
        result = 31 * result + (statisticsTypeList != null ? statisticsTypeList.hashCode() : 0);
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        return result;
    }
}
