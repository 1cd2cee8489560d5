package sellavex.osgi.shell.remote;

/**
 * 远程shell执行代理接口。
 */
public interface IRemoteShellOp {
	/**
	 * 将命令写入远程shell命令行。
	 * @param cmd 指令。
	 * @throws Exception
	 * 以同步方式执行。
	 */
	public void exec(String host,int port,String cmd)throws Exception;
	
	/**
	 * 将命令写入远程shell命令行。
	 * host:port,format 例如：host1:port host2:port host3 host4host5:port。
	 * @param cmd 指令。
	 * @throws Exception
	 * 以同步方式执行。
	 */
	public void exec(String cmd)throws Exception;
}
