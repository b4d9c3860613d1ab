/*
 * Command-line check of a pedestal connection. It starts a PedestalConnector on a new cached pool
 * and polls until the connector is ready or about five seconds pass. It then either round-trips a
 * random key or reads one key's timestamp. main picks the mode from the argument count.
 */
package cell.adapter.tool;

import cell.adapter.extra.PedestalConnector;
import cell.core.net.Endpoint;
import cell.util.Utils;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 载体连接探针
 */
public class PedestalConnectionProbe
{
    private String host ;
    private int port ;
    
    public PedestalConnectionProbe(String host, int port)
    {
        this.host = host ;
        this.port = port ;
    }
    
    public void queryTimestamp(String key)
    {
        Endpoint endpoint = new Endpoint(host, port) ;
        
        System.out.println("[" + getClass().getSimpleName() + "] Probe connect to " + endpoint.toString());
        
        ExecutorService executor = Executors.newCachedThreadPool() ;
        PedestalConnector connector = new PedestalConnector(endpoint, executor) ;
        connector.start() ;
        
        // Polls isReady once a second and gives up once more than 5000 ms have passed since start,
        // so a failure is reported after roughly 5 to 6 seconds.
        long timeout = 5000 ;
        long start = System.currentTimeMillis() ;
        while(!connector.isReady())
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            
            if (System.currentTimeMillis() - start > timeout)
            {
                System.err.println("[" + getClass().getSimpleName() + "] Probe connect FAILED (timeout) - " + endpoint.toString());
                connector.stop() ;
                return ;
            }
        }
        
        try
        {
            // Pauses one more second after isReady before the first request goes out.
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        
        System.out.println("[" + getClass().getSimpleName() + "] Probe is ready");
        
        long timestamp = connector.syncGetTimestamp(key) ;
        // A timestamp of 0 is taken to mean the key could not be read.
        if (0 == timestamp)
        {
            System.out.println("[" + getClass().getSimpleName() + "] Getting timestamp FAILED - Key: " + key);
        }
        else
        {
            System.out.println("[" + getClass().getSimpleName() + "] Getting timestamp OK - Key: " + key + " - " + timestamp);
        }
        
        connector.stop() ;
    }
    
    public void probe()
    {
        Endpoint endpoint = new Endpoint(host, port) ;
        
        System.out.println("[" + getClass().getSimpleName() + "] Probe connect to " + endpoint.toString());
        
        ExecutorService executor = Executors.newCachedThreadPool() ;
        PedestalConnector connector = new PedestalConnector(endpoint, executor) ;
        connector.start() ;
        
        // Same readiness wait as queryTimestamp: one-second polls, giving up after more than 5000
        // ms.
        long timeout = 5000 ;
        long start = System.currentTimeMillis() ;
        while(!connector.isReady())
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            
            if (System.currentTimeMillis() - start > timeout)
            {
                System.err.println("[" + getClass().getSimpleName() + "] Probe connect FAILED (timeout) - " + endpoint.toString());
                connector.stop() ;
                return ;
            }
        }
        
        try
        {
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        
        System.out.println("[" + getClass().getSimpleName() + "] Probe is ready");
        
        JSONObject value = new JSONObject() ;
        try
        {
            value.put("Probe", System.currentTimeMillis()) ;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // A random 32-character key keeps the probe value away from existing data.
        String key = Utils.randomString(32) ;
        
        // asynPut returns without confirmation, hence the one-second pause before reading the
        // value back.
        connector.asynPut(key, value) ;
        
        try
        {
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        
        // Each null read sleeps 500 ms and counts down. Starting from 3, the loop makes at most
        // three reads, about 1.5 s of retries, before giving up.
        int count = 3 ;
        JSONObject newValue = null ;
        while((newValue = connector.syncGet(key)) == null)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            
            if (--count <= 0)
            {
                break ;
            }
        }
        
        // A null after the retries counts as failure even though the connector was ready. The
        // probe key is deleted only when the read succeeds.
        if (null == newValue)
        {
            System.err.println("[" + getClass().getSimpleName() + "] Probe connect FAILED (error) - " + endpoint.toString());
        }
        else
        {
            System.out.println("[" + getClass().getSimpleName() + "] Probe connect OK - " + endpoint.toString());
            connector.syncDelete(key) ;
        }
        
        connector.stop() ;
    }
    
    /**
     * Two arguments (host, port) run probe(), and three (host, port, key) run queryTimestamp.
     * Fewer print an error and return without exit; more print that they are unsupported.
     * Integer.parseInt throws on a non-numeric port.
     */
    public static void main(String []args)
    {
        if (args.length < 2)
        {
            System.out.println("[" + PedestalConnectionProbe.class.getSimpleName() + "] Command args error");
            return ;
        }
        
        if (args.length == 2)
        {
            String host = args[0] ;
            int port = Integer.parseInt(args[1]) ;
            
            PedestalConnectionProbe probe = new PedestalConnectionProbe(host, port) ;
            probe.probe() ;
        }
        else if (args.length == 3)
        {
            String host = args[0] ;
            int port = Integer.parseInt(args[1]) ;
            String key = args[2] ;
            
            PedestalConnectionProbe probe = new PedestalConnectionProbe(host, port) ;
            probe.queryTimestamp(key) ;
        }
        else
        {
            System.out.println("[" + PedestalConnectionProbe.class.getSimpleName() + "] Command args nonsupport");
        }
        
        // Exits explicitly, because cached-pool threads are non-daemon and could keep the JVM
        // alive until they idle out.
        System.exit(0) ;
    }
}
