/*
 * Stand-in for the calnotor platform's OTHER services that this service calls through RestClientUtils:
 * BPM (mss.bpm.*), the portal (calnotor.dataRangPermission.search/select/tree, calnotor.modulesrivce.getUserModuleMethod,
 * calnotor.uiconfig.getUiConfig), mall messages (mall.message.runtime.eventApi/auditApi/rejectApi), payment
 * (omw.pay.orderquery, omw.payattach.search), the sequencer (mss.sysrule.sequencer.getNext/getBatch) and sign-in (hgo.SignIn).
 * It speaks the platform's wire format: POST <any path ending in /rest>?method=<bean>.<method>&ent_id=<n>&<session fields>
 * with a JSON body, answering {"returncode":"0","returndesc":"...","data":...} ("0" = success).
 * Answers are computed from what it holds: the JSON data file given at start (users, posts, shops, payments, sequences,
 * process approvers, ui configs) and what earlier calls stored (tokens, processes, messages, sequence values).
 * Every call is printed to stdout as one line: CALL <method> ent_id=<n> <body>.
 *
 * Start (JDK 17, no other jar):  java stubs/PlatformStub.java [port, default 18090] [data file, default stubs/platform-data.json]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class PlatformStub {

    /** a failure answer */
    static class Fail extends RuntimeException {
        final String code;
        Fail(String code, String msg) { super(msg); this.code = code; }
    }

    final Map<String, Object> data;
    final Map<String, String> tokens = new HashMap<>();                   // token -> user code
    final Map<String, Long> sequences = new HashMap<>();                  // ent_id:ruleid -> last value
    final List<Map<String, Object>> processes = new ArrayList<>();        // BPM process instances
    final List<Map<String, Object>> notifications = new ArrayList<>();
    final Map<String, List<Object>> messages = new HashMap<>();           // mall message api -> messages
    long ids = 0;

    PlatformStub(Map<String, Object> data) { this.data = data; }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/platform-data.json");
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) Json.parse(Files.readString(file));
        PlatformStub stub = new PlatformStub(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("READY platform stand-in on 127.0.0.1:" + port);
    }

    void handle(HttpExchange ex) {
        try (ex) {
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String part : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = part.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = query.getOrDefault("method", "");
            System.out.println("CALL " + method + " ent_id=" + query.get("ent_id") + " " + body);
            Map<String, Object> answer = new LinkedHashMap<>();
            int status = 200;
            if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/rest")) {
                status = 404;
                answer.put("returncode", "50002");
                answer.put("returndesc", "POST .../rest?method=bean.method only");
            } else {
                try {
                    Object param = body.isBlank() ? new LinkedHashMap<>() : Json.parse(body);
                    Object result;
                    synchronized (this) { result = call(method, query, map(param)); }
                    answer.put("returncode", "0");
                    answer.put("returndesc", "success");
                    answer.put("data", result);
                } catch (Fail f) {
                    answer.put("returncode", f.code);
                    answer.put("returndesc", f.getMessage());
                    answer.put("data", null);
                } catch (RuntimeException e) {
                    answer.put("returncode", "50000");
                    answer.put("returndesc", "service error: " + e);
                    answer.put("data", null);
                }
            }
            byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Object call(String method, Map<String, String> query, Map<String, Object> p) {
        long entId = Long.parseLong(str(p.get("ent_id"), query.getOrDefault("ent_id", "0")));
        switch (method) {
            case "hgo.SignIn": return signIn(p);
            case "calnotor.modulesrivce.getUserModuleMethod": return userModuleMethods(query, p);
            case "calnotor.dataRangPermission.search": return searchPosts(entId, p);
            case "calnotor.dataRangPermission.select": return post(entId, str(p.get("drpid"), "")).get("shops");
            case "calnotor.dataRangPermission.tree": return Map.of("shop", list(data.get("shops")));
            case "calnotor.uiconfig.getUiConfig": {
                Object conf = map(data.get("uiconfigs")).get(str(p.get("moduleCode"), ""));
                if (conf == null) throw new Fail("10004", "no ui config for module " + p.get("moduleCode"));
                return conf;
            }
            case "mall.message.runtime.eventApi": case "mall.message.runtime.auditApi": case "mall.message.runtime.rejectApi": {
                List<Object> kept = messages.computeIfAbsent(method, k -> new ArrayList<>());
                kept.add(p);
                return Map.of("msgid", ++ids, "count", kept.size());
            }
            case "omw.pay.orderquery": return orderQuery(p);
            case "omw.payattach.search": return payAttach(str(p.get("orderid"), ""));
            case "mss.sysrule.sequencer.getNext": return nextValues(entId, p, 1).get(0);
            case "mss.sysrule.sequencer.getBatch": return nextValues(entId, p, Integer.parseInt(str(p.get("batch"), "1")));
            default:
                if (method.startsWith("mss.bpm.")) return bpm(method.substring(8), p);
                throw new Fail("50002", "service " + method + " does not exist");
        }
    }

    // ---------------- sign-in and the portal ----------------

    Map<String, Object> user(String code) {
        for (Object u : list(data.get("users"))) if (code != null && code.equals(map(u).get("code"))) return map(u);
        return null;
    }

    Object signIn(Map<String, Object> p) {
        Map<String, Object> u = user(str(p.get("code"), null));
        if (u == null || !Objects.equals(u.get("password"), p.get("password"))) throw new Fail("10001", "wrong user code or password");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, (String) u.get("code"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("token", token);
        r.put("code", u.get("code"));
        r.put("name", u.get("name"));
        r.put("extData", p.get("extData"));
        return r;
    }

    Object userModuleMethods(Map<String, String> query, Map<String, Object> p) {
        String code = query.get("token") != null ? tokens.get(query.get("token")) : query.get("user_code");
        Map<String, Object> u = user(code);
        if (u == null) throw new Fail("10001", "unknown or expired token");
        Object methods = map(u.get("modules")).get(str(p.get("moduleCode"), ""));
        return methods == null ? new ArrayList<>() : methods;
    }

    Map<String, Object> post(long entId, String drpid) {
        for (Object o : list(data.get("posts"))) {
            Map<String, Object> post = map(o);
            if (drpid.equals(str(post.get("drpid"), "")) && (entId == 0 || entId == Long.parseLong(str(post.get("entId"), "0")))) return post;
        }
        throw new Fail("10002", "no post " + drpid);
    }

    Object searchPosts(long entId, Map<String, Object> p) {
        List<Object> rows = new ArrayList<>();
        for (Object o : list(data.get("posts"))) {
            Map<String, Object> post = map(o);
            if (entId != 0 && entId != Long.parseLong(str(post.get("entId"), "0"))) continue;
            if (p.get("drpid") != null && !str(p.get("drpid"), "").equals(str(post.get("drpid"), ""))) continue;
            Map<String, Object> row = new LinkedHashMap<>(post);
            row.remove("shops");
            rows.add(row);
        }
        int size = Integer.parseInt(str(p.get("page_size"), "20")), page = Integer.parseInt(str(p.get("page_no"), "1"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("dataRangPermission", rows.subList(Math.min(rows.size(), (page - 1) * size), Math.min(rows.size(), page * size)));
        r.put("total_results", rows.size());
        return r;
    }

    // ---------------- payment and sequencer ----------------

    Map<String, Object> payment(String outTradeNo) {
        for (Object o : list(data.get("payments"))) if (outTradeNo.equals(map(o).get("out_trade_no"))) return map(o);
        return null;
    }

    Object orderQuery(Map<String, Object> p) {
        Map<String, Object> pay = payment(str(p.get("out_trade_no"), ""));
        Map<String, Object> r = new LinkedHashMap<>();
        if (pay == null) {
            r.put("return_code", "SUCCESS");
            r.put("result_code", "FAIL");
            r.put("err_code", "ORDERNOTEXIST");
            r.put("trade_state", "NOTPAY");
        } else if (!Objects.equals(pay.get("state"), p.get("state"))) {
            r.put("return_code", "FAIL");
            r.put("return_msg", "state does not match the order");
        } else {
            r.put("return_code", "SUCCESS");
            r.put("result_code", "SUCCESS");
            for (String k : List.of("out_trade_no", "transaction_id", "trade_state", "total_fee")) r.put(k, pay.get(k));
        }
        return r;
    }

    Object payAttach(String orderid) {
        List<Object> rows = new ArrayList<>();
        Map<String, Object> pay = payment(orderid);
        if (pay != null) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("orderid", orderid);
            row.put("state", pay.get("state"));
            row.put("paydata", Json.write(Map.of("attach", str(pay.get("attach"), ""))));
            rows.add(row);
        }
        return Map.of("total_results", rows.size(), "pay_attach", rows);
    }

    List<Object> nextValues(long entId, Map<String, Object> p, int count) {
        String rule = str(p.get("ruleid"), "");
        if (rule.isEmpty()) throw new Fail("10003", "ruleid is empty");
        String key = entId + ":" + rule;
        long last = sequences.computeIfAbsent(key, k -> Long.parseLong(str(map(data.get("sequences")).get(rule), "1")) - 1);
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < count; i++) values.add(++last);
        sequences.put(key, last);
        return values;
    }

    // ---------------- BPM: a process per bill, one task per approver in order ----------------

    Object bpm(String op, Map<String, Object> p) {
        String user = str(p.get("userid"), "");
        String billno = str(p.get("billno"), str(p.get("billid"), ""));
        switch (op) {
            case "submit": {
                if (running(billno) != null) throw new Fail("20001", "bill " + billno + " already has a running process");
                String key = str(p.get("processdefkey"), "");
                Map<String, Object> defs = map(data.get("processes"));
                List<Object> approvers = list(defs.containsKey(key) ? defs.get(key) : defs.get("*"));
                if (approvers.isEmpty()) throw new Fail("20002", "no approvers defined for process " + key);
                Map<String, Object> proc = new LinkedHashMap<>();
                proc.put("processid", ++ids);
                proc.put("processdefkey", key);
                proc.put("billno", billno);
                proc.put("billmoduleid", p.get("billimoduleid"));
                proc.put("starter", user);
                proc.put("status", "S");
                proc.put("cc", p.get("cc") == null ? new ArrayList<>() : list(p.get("cc")));
                proc.put("variable", p.get("variable"));
                List<Object> tasks = new ArrayList<>();
                for (Object a : approvers) tasks.add(task(String.valueOf(a)));
                proc.put("tasks", tasks);
                proc.put("log", new ArrayList<>());
                processes.add(proc);
                log(proc, user, "submit", p.get("comment"));
                return state(proc);
            }
            case "approval": case "reject": case "addTask": {
                Map<String, Object> proc = running(billno);
                if (proc == null) throw new Fail("20003", "bill " + billno + " has no running process");
                Map<String, Object> t = activeTask(proc);
                if (!user.equals(t.get("approver"))) throw new Fail("20004", "the current task of " + billno + " belongs to " + t.get("approver"));
                t.put("status", op.equals("reject") ? "R" : "Y");
                t.put("comment", p.get("comment"));
                log(proc, user, op, p.get("comment"));
                if (op.equals("reject")) proc.put("status", "R");
                else if (op.equals("addTask")) {
                    List<Object> tasks = list(proc.get("tasks"));
                    int at = tasks.indexOf(t) + 1;
                    Object added = p.get("addTaskInfo");
                    List<Object> users = added instanceof List ? list(added)
                            : added instanceof Map ? List.of(str(map(added).get("userid"), "")) : List.of(str(added, ""));
                    for (Object u : users) if (!String.valueOf(u).isEmpty()) tasks.add(at++, task(String.valueOf(u)));
                    proc.put("status", "A");
                } else proc.put("status", activeTask(proc) == null ? "Y" : "A");
                return state(proc);
            }
            case "repeal": {
                Map<String, Object> proc = last(billno);
                if (proc == null || !List.of("S", "A", "R").contains(proc.get("status"))) throw new Fail("20003", "bill " + billno + " has no process to repeal");
                if (!user.isEmpty() && !user.equals(proc.get("starter"))) throw new Fail("20005", "only the starter " + proc.get("starter") + " can repeal");
                proc.put("status", "N");
                log(proc, user, "repeal", p.get("comment"));
                return state(proc);
            }
            case "getusertask": {
                Map<String, Object> proc = last(billno);
                if (proc == null) throw new Fail("20003", "bill " + billno + " has no process");
                Map<String, Object> r = state(proc);
                r.put("tasks", proc.get("tasks"));
                return r;
            }
            case "getSubmitter": {
                Map<String, Object> proc = last(billno);
                if (proc == null) throw new Fail("20003", "bill " + billno + " has no process");
                return Map.of("billno", billno, "userid", proc.get("starter"));
            }
            case "sheetAuditLog": {
                Map<String, Object> proc = last(billno);
                return proc == null ? new ArrayList<>() : proc.get("log");
            }
            case "getprocesslist": {
                List<Object> r = new ArrayList<>();
                for (Map<String, Object> proc : processes)
                    if ((billno.isEmpty() || billno.equals(proc.get("billno"))) && (user.isEmpty() || user.equals(proc.get("starter")))) r.add(state(proc));
                return r;
            }
            case "getTaskByStarter": case "getTaskByApprover": case "getTaskByCc": {
                List<Object> r = new ArrayList<>();
                for (Map<String, Object> proc : processes) {
                    Map<String, Object> t = activeTask(proc);
                    boolean mine = op.equals("getTaskByStarter") ? user.equals(proc.get("starter"))
                            : op.equals("getTaskByCc") ? list(proc.get("cc")).contains(user)
                            : t != null && user.equals(t.get("approver"));
                    if (mine) r.add(state(proc));
                }
                return r;
            }
            case "getTaskListByApprover": {
                List<Object> r = new ArrayList<>();
                for (Map<String, Object> proc : processes)
                    for (Object t : list(proc.get("tasks")))
                        if (user.equals(map(t).get("approver"))) {
                            Map<String, Object> row = new LinkedHashMap<>(map(t));
                            row.put("billno", proc.get("billno"));
                            row.put("processid", proc.get("processid"));
                            r.add(row);
                        }
                return r;
            }
            case "getuserlist": {
                List<Object> r = new ArrayList<>();
                for (Object u : list(data.get("users"))) r.add(Map.of("userid", map(u).get("code"), "username", str(map(u).get("name"), "")));
                return r;
            }
            case "getusergrouplist": return list(data.get("groups"));
            case "addNotification": {
                notifications.add(p);
                return Map.of("count", notifications.size());
            }
            default: throw new Fail("50002", "service mss.bpm." + op + " does not exist");
        }
    }

    Map<String, Object> task(String approver) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("taskid", ++ids);
        t.put("approver", approver);
        t.put("status", "N");
        return t;
    }

    Map<String, Object> activeTask(Map<String, Object> proc) {
        if (!List.of("S", "A").contains(proc.get("status"))) return null;
        for (Object t : list(proc.get("tasks"))) if ("N".equals(map(t).get("status"))) return map(t);
        return null;
    }

    Map<String, Object> last(String billno) {
        for (int i = processes.size() - 1; i >= 0; i--) if (billno.equals(processes.get(i).get("billno"))) return processes.get(i);
        return null;
    }

    Map<String, Object> running(String billno) {
        Map<String, Object> proc = last(billno);
        return proc != null && List.of("S", "A").contains(proc.get("status")) ? proc : null;
    }

    void log(Map<String, Object> proc, String user, String action, Object comment) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("userid", user);
        e.put("action", action);
        e.put("comment", comment);
        e.put("time", System.currentTimeMillis());
        list(proc.get("log")).add(e);
    }

    /** what callers read of a process: billstatus (S, A, Y when the last task is approved, R, N), the current task */
    Map<String, Object> state(Map<String, Object> proc) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : List.of("processid", "processdefkey", "billno", "starter")) r.put(k, proc.get(k));
        r.put("ismulti", "Y");
        r.put("billstatus", proc.get("status"));
        r.put("billislast", "Y".equals(proc.get("status")) ? "Y" : "N");
        r.put("islast", r.get("billislast"));   // the name BillCommonServiceImpl.dobillbpmexec reads
        Map<String, Object> t = activeTask(proc);
        r.put("taskid", t == null ? null : t.get("taskid"));
        r.put("approver", t == null ? null : t.get("approver"));
        return r;
    }

    // ---------------- helpers ----------------

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    static String str(Object o, String dflt) { return o == null ? dflt : String.valueOf(o); }

    /** a small JSON reader / writer (maps, lists, strings, numbers, booleans, null) */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i < s.length()) throw new IllegalArgumentException("trailing text at " + j.i);
            return v;
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws(); String k = string(); ws(); expect(':');
                    m.put(k, value()); ws();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value()); ws();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + st);
            return n.contains(".") || n.contains("e") || n.contains("E") ? (Object) Double.valueOf(n) : (Object) Long.valueOf(n);
        }

        void expect(char c) { if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1)); }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object o) {
            if (o == null) return "null";
            if (o instanceof Number || o instanceof Boolean) return String.valueOf(o);
            if (o instanceof Map) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(write(String.valueOf(e.getKey())) + ":" + write(e.getValue()));
                return j.toString();
            }
            if (o instanceof Collection) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                for (Object e : (Collection<?>) o) j.add(write(e));
                return j.toString();
            }
            StringBuilder b = new StringBuilder("\"");
            for (char c : String.valueOf(o).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
    }
}
