/*
 * Bundle activator that builds a remote shell operator, gives it the host setting from the
 * framework property sellavex.osgi.remoteshell.host, starts it, and registers it as the
 * IRemoteShellOp service.
 */
package sellavex.osgi.shell.remote.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import sellavex.osgi.shell.remote.IRemoteShellOp;

/**
 * 启动远程shell执行代理，并注册为服务。
 */
public class Activator implements BundleActivator {
	@Override
	public void start(BundleContext context) throws Exception {
		RemoteShellOperatorImpl op = new RemoteShellOperatorImpl();
		op.setRemoteShellHost(context.getProperty("sellavex.osgi.remoteshell.host"));
		op.start();
		// Registered only after start(), so consumers see the operator already started.
		context.registerService(IRemoteShellOp.class, op, null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}
}
