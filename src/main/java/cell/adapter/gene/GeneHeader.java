/*
 * String keys gene transport puts into packet headers, plus the sequence limit.
 */
package cell.adapter.gene;

/**
 * 基因传输注册到报文包头中的常量
 */
public class GeneHeader
{
    public static final String SourceTag = "GSourceTag" ;       // 源头标识
    public static final String Host = "GHost" ;           // 报文发送者主机地址
    public static final String Port = "GPort" ;           // 报文发送者监听端口
    public static final String Seq = "GSeq" ;          // 队列内序号
    public static final String PayloadType = "GPayloadType" ;   // 载荷数据形式
    
    /**
     * One below Integer.MAX_VALUE, so any sequence up to it fits an int.
     */
    public static final long sMAXSEQ = 2147483646 ;         // 最大序号值
    
    private GeneHeader()
    {
        
    }
}
