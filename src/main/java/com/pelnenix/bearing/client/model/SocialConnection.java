package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The user's link to a contact on a social network, as the hub reported it: its status, the url
 * to connect, and the default subject and message of a connection request.
 */
@DatabaseTable(tableName = "social_connections")
public class SocialConnection extends SyncObject {

    public SocialConnection() {
        super();
    }

    /**
     * A connection to the contact on the network with the given status; the default subject and
     * message come from the stored connection of that contact and network, when there is one.
     */
    public SocialConnection(String contactOid, SocialNetwork network, CompassItem.ConnectedStatus status) {
        this();
        setContactOid(contactOid);
        setService(network);
        setStatus(status == null ? null : status.getValue());
        SocialConnection stored = contactOid == null ? null : SyncObject.findFirstByCriteria(SocialConnection.class,
                "contact_oid = ? AND service = ?", new String[]{contactOid, network.getName()});
        if (stored != null) {
            setDefaultSubject(stored.getDefaultSubject());
            setDefaultMessage(stored.getDefaultMessage());
            setConnectUrl(stored.getConnectUrl());
        }
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("contact_oid", String.class);
        toReturn.put("service", String.class);
        toReturn.put("status", String.class);
        toReturn.put("connect_url", String.class);
        toReturn.put("link_url", String.class);
        toReturn.put("default_subject", String.class);
        toReturn.put("default_message", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getContactOid() { return getAsString("contact_oid"); }

    public void setContactOid(String contactOid) { put("contact_oid", contactOid); }

    public String getService() { return getAsString("service"); }

    public void setService(String service) { put("service", service); }

    public void setService(SocialNetwork network) { put("service", network == null ? null : network.getName()); }

    public String getStatus() { return getAsString("status"); }

    public void setStatus(String status) { put("status", status); }

    public void setStatus(CompassItem.ConnectedStatus status) { put("status", status == null ? null : status.getValue()); }

    public String getConnectUrl() { return getAsString("connect_url"); }

    public void setConnectUrl(String connectUrl) { put("connect_url", connectUrl); }

    public String getLinkUrl() { return getAsString("link_url"); }

    public void setLinkUrl(String linkUrl) { put("link_url", linkUrl); }

    public String getDefaultSubject() { return getAsString("default_subject"); }

    public void setDefaultSubject(String defaultSubject) { put("default_subject", defaultSubject); }

    public String getDefaultMessage() { return getAsString("default_message"); }

    public void setDefaultMessage(String defaultMessage) { put("default_message", defaultMessage); }
}
