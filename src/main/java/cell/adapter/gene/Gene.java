package cell.adapter.gene;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 基因：带名称、字符串包头和可选字符串载荷的报文
 * <p>
 * Packed form, all integers big-endian and all strings UTF-8, each string led by its byte length:
 * total length of the rest, name, number of headers, each header's key and value, then the
 * payload (length -1 when there is none). Several packed genes may follow one another in one
 * buffer.
 */
public class Gene
{
    private String name ;
    private LinkedHashMap<String, String> headers ;
    private String payload ;

    public Gene(String name)
    {
        this.name = name ;
        this.headers = new LinkedHashMap<String, String>() ;
        this.payload = null ;
    }

    public String getName()
    {
        return this.name ;
    }

    /**
     * A null value removes the header.
     */
    public synchronized void setHeader(String key, String value)
    {
        if (null == value)
        {
            this.headers.remove(key) ;
        }
        else
        {
            this.headers.put(key, value) ;
        }
    }

    /**
     * 返回包头值，不存在时返回 null
     */
    public synchronized String getHeader(String key)
    {
        return this.headers.get(key) ;
    }

    public void setPayload(String payload)
    {
        this.payload = payload ;
    }

    /**
     * 返回载荷，未设置时返回 null
     */
    public String getPayload()
    {
        return this.payload ;
    }

    /**
     * 打包为传输字节
     */
    public static byte[] pack(Gene gene)
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream() ;
        DataOutputStream out = new DataOutputStream(body) ;
        try
        {
            writeString(out, gene.name) ;
            // Headers are read under the gene's lock, the same one setHeader takes. The name and
            // payload are not locked.
            synchronized (gene)
            {
                out.writeInt(gene.headers.size()) ;
                for (Map.Entry<String, String> e : gene.headers.entrySet())
                {
                    writeString(out, e.getKey()) ;
                    writeString(out, e.getValue()) ;
                }
            }
            writeString(out, gene.payload) ;
            out.flush() ;

            // The prefix counts the body only, not its own 4 bytes. For example, "A" with no
            // headers and no payload has a 13-byte body: 4 + 1 for the name, 4 for the count, and
            // 4 for the -1 payload. That packs to 17 bytes.
            ByteArrayOutputStream result = new ByteArrayOutputStream(body.size() + 4) ;
            DataOutputStream head = new DataOutputStream(result) ;
            head.writeInt(body.size()) ;
            body.writeTo(head) ;
            head.flush() ;
            return result.toByteArray() ;
        }
        catch (IOException e)
        {
            // In-memory streams do not fail
            throw new IllegalStateException(e) ;
        }
    }

    /**
     * 解包，返回缓冲区中依次打包的全部基因。
     * Reading stops at the first incomplete or malformed gene.
     */
    public static List<Gene> unpack(byte[] data)
    {
        ArrayList<Gene> list = new ArrayList<Gene>() ;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data)) ;
        try
        {
            // Trailing data shorter than 4 bytes is ignored.
            while (in.available() >= 4)
            {
                int length = in.readInt() ;
                // The length is only checked against the bytes left. The fields are then read by
                // their own prefixes and are not bounded by it.
                if (length < 0 || length > in.available())
                {
                    break ;
                }

                Gene gene = new Gene(readString(in)) ;
                // A negative count reads no headers.
                int num = in.readInt() ;
                for (int i = 0; i < num; ++i)
                {
                    String key = readString(in) ;
                    gene.headers.put(key, readString(in)) ;
                }
                gene.payload = readString(in) ;
                list.add(gene) ;
            }
        }
        catch (IOException e)
        {
            // Truncated data: keep the genes read so far
        }
        return list ;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException
    {
        if (null == value)
        {
            // -1 marks null, which is distinct from an empty string of length 0.
            out.writeInt(-1) ;
            return ;
        }

        byte[] bytes = value.getBytes(StandardCharsets.UTF_8) ;
        out.writeInt(bytes.length) ;
        out.write(bytes) ;
    }

    private static String readString(DataInputStream in) throws IOException
    {
        int length = in.readInt() ;
        if (length < 0)
        {
            return null ;
        }

        byte[] bytes = new byte[length] ;
        in.readFully(bytes) ;
        return new String(bytes, StandardCharsets.UTF_8) ;
    }
}
