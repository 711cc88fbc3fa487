/*
 * Carries one resource-based-policy entry (id, name and attachment count). Tests build it by
 * constructor or setters, or parse it from JSON with fromJson, which returns null instead of
 * throwing when parsing fails.
 */
package com.vallelia.jcs.iam.keystone.test.Model.ResourceBasedPolicy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallelia.jcs.iam.keystone.Log.Log;

import java.io.IOException;

public class Incoming {
    
    String id;
    String name;
    
    int attachment_count;
    
    public String getId() {
        return id;
    }
    
    
    public void setId(String id) {
        this.id = id;
    }
    
    
    public int getAttachment_count() {
        return attachment_count;
    }
    
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    
    public void setAttachment_count(int attachment_count) {
        this.attachment_count = attachment_count;
    }
    
    
    /**
     * Jackson's readValue in fromJson needs this no-argument constructor to create the object
     * before filling it through the setters.
     */
    public Incoming() {
    }
    
    public Incoming(String id, String name, int attachment_count) {
        this.id = id;
        this.attachment_count = attachment_count;
        this.name = name;
    }
    
    
    @Override
    public String toString() {
        return "Incoming [id=" + id + ", name=" + name + ", attachment_count=" + attachment_count + "]";
    }
    
    /**
     * Jackson matches JSON keys to the getter and setter property names, so the count must arrive
     * under the key attachment_count. By default an unrecognised key makes the read fail, which
     * also leads to a null result.
     */
    public static Incoming fromJson(String json)
    {
        Incoming incoming = null;
        
        ObjectMapper om = new ObjectMapper();
        
        try {
            incoming = om.readValue(json, Incoming.class);
        } catch (IOException e) {
            Log.logStackTrace(e);
        }
        
        return incoming;
        
    }
    
}
