package com.evtazo.joyspace.home.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 网络诊断工具类（集成DNS解析、Ping确认、端口验证、路由追踪）
 */
public class NetworkDiagnosisUtils {
    private static final Logger log = LoggerFactory.getLogger(NetworkDiagnosisUtils.class);

    // 区分操作系统，适配不同命令格式
    private static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("windows");
    /**
     * The OS check runs once at class load. Any OS other than Windows gets the Linux-style flags.
     */
    private static final String PING_CMD_WIN = "ping -n 2 -w %d %s"; // Windows Ping命令（2包，超时ms）
    private static final String PING_CMD_LINUX = "ping -c 2 -W %d %s"; // Linux Ping命令（2包，超时s）
    private static final String TRACE_CMD_WIN = "tracert -h 10 %s"; // Windows路由追踪（最多10跳）
    private static final String TRACE_CMD_LINUX = "traceroute -m 10 %s"; // Linux路由追踪（最多10跳）

    /**
     * 一键执行网络全流程诊断
     *
     * @param endpoint   目标域名/IP
     * @param timeoutMs  超时时间（毫秒）
     * @return 诊断报告字符串
     */
    public static String runFullDiagnosis(String endpoint, int timeoutMs) {
        // Each step appends its own outcome rather than aborting. An unexpected exception skips
        // the remaining steps, but the end marker is still appended.
        StringBuilder report = new StringBuilder(I18nMessageUtils.getMessage("diagnosis.report.title") + "\n");

        try {
            // 1. DNS解析
            report.append(I18nMessageUtils.getMessage("diagnosis.dns.test")).append("\n");
            List<String> ips = resolveDns(endpoint);
            // An empty list means resolution failed. It disables ping and traceroute, but the port
            // check still runs against the raw endpoint.
            if (ips.isEmpty()) {
                report.append(I18nMessageUtils.getMessage("diagnosis.dns.failed")).append("\n");
            } else {
                report.append(I18nMessageUtils.getMessage("diagnosis.dns.success")).append(String.join(", ", ips)).append("\n");
            }

            // 2. Ping测试（使用第一个IP）
            if (!ips.isEmpty()) {
                report.append(String.format(I18nMessageUtils.getMessage("diagnosis.ping.test"), ips.get(0))).append("\n");
                String pingResult = ping(ips.get(0), timeoutMs);
                // Multi-line command output is indented by three spaces so it nests under the step
                // heading.
                report.append("   ").append(pingResult.replace("\n", "\n   ")).append("\n");
            } else {
                report.append(I18nMessageUtils.getMessage("diagnosis.ping.skip")).append("\n");
            }

            // 3. 端口连通性测试（80/443常用端口）
            report.append(String.format(I18nMessageUtils.getMessage("diagnosis.port.test"), endpoint)).append("\n");
            String port80Result = checkPort(endpoint, 80, timeoutMs);
            // Ports are probed one after the other, so this step can take up to twice timeoutMs.
            String port443Result = checkPort(endpoint, 443, timeoutMs);
            report.append(String.format(I18nMessageUtils.getMessage("diagnosis.port.result"), 80, port80Result)).append("\n");
            report.append(String.format(I18nMessageUtils.getMessage("diagnosis.port.result"), 443, port443Result)).append("\n");

            // 4. 路由追踪（DNS解析成功时执行，耗时较长）
            if (!ips.isEmpty()) {
                report.append(String.format(I18nMessageUtils.getMessage("diagnosis.trace.test"), ips.get(0))).append("\n");
                // Traceroute gets twice the budget. The 10-hop limit comes from the command
                // template.
                String traceResult = traceroute(ips.get(0), timeoutMs * 2); // 路由追踪超时加倍
                report.append("   ").append(traceResult.replace("\n", "\n   ")).append("\n");
            } else {
                report.append(I18nMessageUtils.getMessage("diagnosis.trace.skip")).append("\n");
            }

        } catch (Exception e) {
            report.append(I18nMessageUtils.getMessage("diagnosis.error")).append(e.getMessage()).append("\n");
            log.error("网络诊断执行失败", e);
        }

        report.append(I18nMessageUtils.getMessage("diagnosis.report.end"));
        return report.toString();
    }

    // -------------------------- 内部核心方法 --------------------------

    /**
     * DNS解析：获取域名对应的所有IP
     */
    private static List<String> resolveDns(String domain) {
        List<String> ips = new ArrayList<>();
        try {
            InetAddress[] addresses = InetAddress.getAllByName(domain);
            for (InetAddress addr : addresses) {
                ips.add(addr.getHostAddress());
            }
        } catch (UnknownHostException e) {
            log.warn("DNS解析失败：domain={}", domain, e);
        }
        return ips;
    }

    /**
     * 执行Ping测试（调用系统命令）
     */
    private static String ping(String ip, int timeoutMs) {
        String cmd = IS_WINDOWS ?
                String.format(PING_CMD_WIN, timeoutMs, ip) :
                String.format(PING_CMD_LINUX, timeoutMs / 1000, ip); // Linux超时单位为秒
        return executeSystemCmd(cmd, timeoutMs);
    }

    /**
     * 检测端口是否可达
     */
    private static String checkPort(String host, int port, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return I18nMessageUtils.getMessage("diagnosis.port.connected");
        } catch (SocketTimeoutException e) {
            // A timeout is reported separately from other connect failures, and its message takes
            // timeoutMs as its argument.
            return String.format(I18nMessageUtils.getMessage("diagnosis.port.timeout"), timeoutMs);
        } catch (IOException e) {
            return I18nMessageUtils.getMessage("diagnosis.port.failed") + e.getMessage();
        }
    }

    /**
     * 执行路由追踪（调用系统命令）
     */
    private static String traceroute(String ip, int timeoutMs) {
        String cmd = IS_WINDOWS ?
                String.format(TRACE_CMD_WIN, ip) :
                String.format(TRACE_CMD_LINUX, ip);
        return executeSystemCmd(cmd, timeoutMs);
    }

    /**
     * 通用系统命令执行工具
     */
    private static String executeSystemCmd(String cmd, int timeoutMs) {
        Process process = null;
        StringBuilder result = new StringBuilder();

        try {
            // 1. 执行命令
            log.debug("执行系统命令：{}", cmd);
            // exec(String) splits the command on whitespace and uses no shell, so the ip must be a
            // single token.
            process = Runtime.getRuntime().exec(cmd);

            // 2. 等待命令执行完成（带超时）
            boolean finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            // If the timeout passes, any output is dropped and only the timeout message is
            // returned.
            if (!finished) {
                process.destroy();
                return String.format(I18nMessageUtils.getMessage("diagnosis.cmd.timeout"), timeoutMs);
            }

            // 3. 读取输出（按GBK编码解析）
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(),
                    "GBK"));
                 BufferedReader errReader = new BufferedReader(new InputStreamReader(process.getErrorStream(),
                         "GBK"))) {

                // 读取正常输出
                String line;
                // GBK is assumed for both streams on every OS.
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }

                // 读取错误输出
                while ((line = errReader.readLine()) != null) {
                    // Error lines are always appended after all standard output, not interleaved
                    // with it.
                    result.append(I18nMessageUtils.getMessage("diagnosis.cmd.error")).append(line).append("\n");
                }
            }

            // 4. 检查退出码（非0表示失败）
            int exitCode = process.exitValue();
            // exitValue does not throw here because waitFor has already confirmed the process
            // ended.
            if (exitCode != 0) {
                result.append(String.format(I18nMessageUtils.getMessage("diagnosis.cmd.failed"), exitCode));
            }

        } catch (IOException e) {
            result.append(I18nMessageUtils.getMessage("diagnosis.cmd.exception")).append(e.getMessage());
            log.warn("系统命令执行失败：cmd={}", cmd, e);
        } catch (InterruptedException e) {
            result.append(I18nMessageUtils.getMessage("diagnosis.cmd.interrupted")).append(e.getMessage());
            // The interrupt flag is restored so callers can still see it.
            Thread.currentThread().interrupt();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        // Output that is empty or only whitespace is replaced by the no-output message.
        return StringUtils.hasText(result) ? result.toString().trim() : I18nMessageUtils.getMessage("diagnosis.cmd.no.output");
    }
}
