package com.calnotor.ocp.common.entity;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Spring Data MongoDB maps this bean to the named collection. Field names are stored as written,
 * so renaming a field changes the stored name and older documents no longer fill it.
 */
@Document(collection = "ompwork.order_failure_log")
public class OrderFailureLogBean extends AbstractEntityBean
{
    /**
     * Changing this breaks Java deserialization of instances serialized with the old value.
     */
    private static final long serialVersionUID = -8667421623578423581L;

    /**
     * The long fields read back as 0 when a document lacks them, while the String and Date fields
     * stay null.
     */
    private long ph_key;
    private long ent_id;
    private String business_type;
    private String gh_state;
    private String orderno;
    private Date request_time;
    private String query_string;
    private String error_cause;
    private long tmdd;

    /**
     * @return the error_cause
     */
    public String getError_cause()
    {
        return error_cause;
    }

    /**
     * @param error_cause the error_cause to set
     */
    public void setError_cause(String error_cause)
    {
        this.error_cause = error_cause;
    }

    /**
     * @return the ph_key
     */
    public long getPh_key()
    {
        return ph_key;
    }

    /**
     * @param ph_key the ph_key to set
     */
    public void setPh_key(long ph_key)
    {
        this.ph_key = ph_key;
    }

    /**
     * @return the ent_id
     */
    @Override
    public long getEnt_id()
    {
        // Overrides the base class accessor so the value comes from this class's own ent_id field.
        return ent_id;
    }

    /**
     * @param ent_id the ent_id to set
     */
    @Override
    public void setEnt_id(long ent_id)
    {
        this.ent_id = ent_id;
    }

    /**
     * @return the business_type
     */
    public String getBusiness_type()
    {
        return business_type;
    }

    /**
     * @param business_type the business_type to set
     */
    public void setBusiness_type(String business_type)
    {
        this.business_type = business_type;
    }

    /**
     * @return the gh_state
     */
    public String getGh_state()
    {
        return gh_state;
    }

    /**
     * @param gh_state the gh_state to set
     */
    public void setGh_state(String gh_state)
    {
        this.gh_state = gh_state;
    }

    /**
     * @return the orderno
     */
    public String getOrderno()
    {
        return orderno;
    }

    /**
     * @param orderno the orderno to set
     */
    public void setOrderno(String orderno)
    {
        this.orderno = orderno;
    }

    /**
     * @return the request_time
     */
    public Date getRequest_time()
    {
        return request_time;
    }

    /**
     * @param request_time the request_time to set
     */
    public void setRequest_time(Date request_time)
    {
        this.request_time = request_time;
    }

    /**
     * @return the query_string
     */
    public String getQuery_string()
    {
        return query_string;
    }

    /**
     * @param query_string the query_string to set
     */
    public void setQuery_string(String query_string)
    {
        this.query_string = query_string;
    }

    /**
     * @return the tmdd
     */
    public long getTmdd()
    {
        return tmdd;
    }

    public void setTmdd(long tmdd)
    {
        this.tmdd = tmdd;
    }
}
