/*
 * Acts as a Commons Pool factory that builds Jersey JAX-RS clients for a client pool. Each client
 * starts with 10-second connect and read timeouts and with provider auto-discovery turned off. The
 * optional properties map then overrides selected settings. Clients are wrapped for pool tracking
 * and closed when the pool destroys them.
 */
package com.calnotor.ocp.common.util;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.glassfish.jersey.CommonProperties;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;

public class RestClientFactory extends BasePooledObjectFactory<Client>{

    /**
     * Defaults to an empty map; the second constructor may set it to null, which `create` guards
     * against.
     */
    private Map<String,Object> clientProperties=new HashMap<String, Object>();

    public RestClientFactory() {
    }

    public RestClientFactory(Map<String, Object> clientProperties) {
        this.clientProperties = clientProperties;
    }

    @Override
    public Client create() throws Exception {
        ClientConfig config = new ClientConfig();
        config.property(ClientProperties.CONNECT_TIMEOUT, 10000);
        config.property(ClientProperties.READ_TIMEOUT,    10000);
        // fastjson 1.2 brings a javax (JAX-RS 2) auto-discoverable that the Jersey 3 client cannot load
        config.property(CommonProperties.FEATURE_AUTO_DISCOVERY_DISABLE, true);
        config.property(CommonProperties.METAINF_SERVICES_LOOKUP_DISABLE, true);
        
        if(clientProperties != null && !clientProperties.isEmpty()) {
            // Keys match case-insensitively and unknown keys are ignored. Values go through
            // `toString`, so strings and numbers both work. For example, `readTimeout` set to
            // "5000" replaces 10000 ms with 5000 ms. A non-numeric value throws
            // `NumberFormatException` out of `create`, and a null value throws as well, so the
            // pool cannot make that client.
            for(String key : clientProperties.keySet()) {
                // Any `followRedirects` value other than "true", ignoring case, turns redirects
                // off.
                if ("followRedirects".equalsIgnoreCase(key))
                    config.property(ClientProperties.FOLLOW_REDIRECTS,("true".equalsIgnoreCase(clientProperties.get(key).toString()) ? true : false));
                else if ("readTimeout".equalsIgnoreCase(key))
                    config.property(ClientProperties.READ_TIMEOUT,Integer.parseInt(clientProperties.get(key).toString()));
                else if ("connectTimeout".equalsIgnoreCase(key))
                    config.property(ClientProperties.CONNECT_TIMEOUT,Integer.parseInt(clientProperties.get(key).toString()));
                else if ("chunkedEncodingSize".equalsIgnoreCase(key))
                    config.property(ClientProperties.CHUNKED_ENCODING_SIZE,Integer.parseInt(clientProperties.get(key).toString()));
            }            
        }

        return ClientBuilder.newClient(config);
    }

    @Override
    public PooledObject<Client> wrap(Client client) {

        // The default wrapper lets the pool track each client's state and idle time.
        return new DefaultPooledObject<Client>(client);
    }
    
    @Override
    public void destroyObject(PooledObject<Client> p) throws Exception
    {
        // Closing the client on destroy releases its connections when the pool evicts or
        // invalidates it.
        p.getObject().close();
    }
}
