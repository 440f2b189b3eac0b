// Stand-in for the xxl-job admin server (xxl-job-admin 2.1.2), which is not rebuilt here.
// It does what the admin does when a job fires: it calls ExecutorBiz.run(TriggerParam) on the running executor over
// xxl-rpc (netty-http, Hessian: the client classes of xxl-job-core / xxl-rpc-core on the service's classpath), with a
// BEAN-mode trigger naming the job handler and its parameter, and it serves the admin's /api/registry,
// /api/registryRemove and /api/callback for the executor, so it receives the handler's result (the callback) and
// prints it. Exit code: 0 handler answered SUCCESS (200), 1 handler answered FAIL (or the executor refused the
// trigger), 2 no answer within the timeout.
//
// Run (Java 17 source launcher, the service's classpath):
//   java -cp "$(cat target/classpath.txt)" stubs/xxljob/XxlJobAdminStub.java \
//        [--executor 127.0.0.1:18899] [--admin-port 18898] [--token T] [--timeout 60] HANDLER [PARAM]
// The executor's xxl.job.admin.addresses must point at http://127.0.0.1:<admin-port>/ (the [H] settings do).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xxl.job.core.biz.ExecutorBiz;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.registry.client.util.json.BasicJson;
import com.xxl.rpc.remoting.invoker.XxlRpcInvokerFactory;
import com.xxl.rpc.remoting.invoker.call.CallType;
import com.xxl.rpc.remoting.invoker.reference.XxlRpcReferenceBean;
import com.xxl.rpc.remoting.invoker.route.LoadBalance;
import com.xxl.rpc.remoting.net.impl.netty_http.client.NettyHttpClient;
import com.xxl.rpc.serialize.impl.HessianSerializer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class XxlJobAdminStub {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        String executor = "127.0.0.1:18899";
        int adminPort = 18898;
        String token = null;
        int timeout = 60;
        String handler = null;
        String param = "";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--executor": executor = args[++i]; break;
                case "--admin-port": adminPort = Integer.parseInt(args[++i]); break;
                case "--token": token = args[++i]; break;
                case "--timeout": timeout = Integer.parseInt(args[++i]); break;
                default:
                    if (handler == null) handler = args[i]; else param = args[i];
            }
        }
        if (handler == null) {
            System.err.println("usage: XxlJobAdminStub [--executor host:port] [--admin-port n] [--token t] [--timeout s] HANDLER [PARAM]");
            System.exit(2);
        }
        long logId = System.currentTimeMillis();
        CompletableFuture<Map<String, Object>> result = new CompletableFuture<>();

        // the admin's api the executor calls back
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", adminPort), 0);
        server.createContext("/api/", ex -> {
            String body = read(ex);
            answer(ex, "{\"code\":200,\"msg\":null,\"content\":null}");
            if (ex.getRequestURI().getPath().endsWith("/callback")) {
                for (Object o : BasicJson.parseList(body)) {
                    Map<String, Object> cb = (Map<String, Object>) o;
                    if (((Number) cb.get("logId")).longValue() == logId) {
                        result.complete((Map<String, Object>) cb.get("executeResult"));
                    }
                }
            }
        });
        server.start();

        int exit;
        try {
            XxlRpcReferenceBean ref = new XxlRpcReferenceBean();
            ref.setClient(NettyHttpClient.class);
            ref.setSerializer(HessianSerializer.class);
            ref.setCallType(CallType.SYNC);
            ref.setLoadBalance(LoadBalance.ROUND);
            ref.setIface(ExecutorBiz.class);
            ref.setTimeout(5000);
            ref.setAddress(executor);
            ref.setAccessToken(token);
            ExecutorBiz executorBiz = (ExecutorBiz) ref.getObject();

            TriggerParam trigger = new TriggerParam();
            trigger.setJobId(Math.abs(handler.hashCode() % 100000) + 1);
            trigger.setExecutorHandler(handler);
            trigger.setExecutorParams(param);
            trigger.setExecutorBlockStrategy("SERIAL_EXECUTION");
            trigger.setExecutorTimeout(0);
            trigger.setLogId(logId);
            trigger.setLogDateTime(logId);
            trigger.setGlueType("BEAN");
            trigger.setGlueSource(null);
            trigger.setGlueUpdatetime(logId);
            trigger.setBroadcastIndex(0);
            trigger.setBroadcastTotal(1);

            ReturnT<String> accepted = executorBiz.run(trigger);
            System.out.println("trigger " + handler + "(" + param + ") on " + executor + ": code=" + accepted.getCode()
                    + (accepted.getMsg() == null ? "" : " msg=" + accepted.getMsg()));
            if (accepted.getCode() != ReturnT.SUCCESS_CODE) {
                exit = 1;
            } else {
                Map<String, Object> done = result.get(timeout, TimeUnit.SECONDS);
                int code = ((Number) done.get("code")).intValue();
                System.out.println("result code=" + code + (done.get("msg") == null ? "" : " msg=" + done.get("msg")));
                exit = code == ReturnT.SUCCESS_CODE ? 0 : 1;
            }
        } catch (java.util.concurrent.TimeoutException e) {
            System.out.println("no callback from the executor within " + timeout + "s");
            exit = 2;
        } finally {
            server.stop(1);
        }
        try {
            XxlRpcInvokerFactory.getInstance().stop();
        } catch (Exception ignore) {
        }
        System.exit(exit);
    }

    private static String read(HttpExchange ex) throws java.io.IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static void answer(HttpExchange ex, String json) throws java.io.IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
