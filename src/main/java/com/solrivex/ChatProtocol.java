package com.solrivex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import unnamed.ClientHandler;
import unnamed.Config;
import unnamed.ConnectionAcceptor;
import unnamed.FileUtils;
import unnamed.IdSequence;
import unnamed.ServerHost;
import unnamed.TrafficStats;
import unnamed.XmlUtil;

public class ChatProtocol extends BaseProtocol {
    
    Server server;
    public String url;
    public String domain;
    public String[] trustedHosts;
    public List channels;
    ChannelGroup defaultChannel;
    IdSequence idGenerator;
    String channelsFile;
    public ChatSettings[] clientProfiles;
    public KeyValue[] visualThemes;
    public String[] languages;
    public long startTime = -1;
    public boolean testMode = false;
    private long statsInterval = 1000L;
    private StatsTask statsTask;
    public TrafficStats userStats;
    
    
    public ChatProtocol(String name, ServerHost server) {
        super(name, server);
        this.server = (Server)server;
        userStats = new TrafficStats();
        loadStats();
    }
    
    @Override
    public void start() {
        super.start();
        if (statsInterval > 0) {
            statsTask = new StatsTask(this);
            statsTask.start();
        }
    }
    
    @Override
    public void stop() {
        if (statsTask != null)
            statsTask.stop();
        super.stop();
    }
    
    @Override
    public void configure(Config config) {
        int caching = cachingEnabled;
        super.configure(config);
        idGenerator = new IdSequence();
        channels = new CopyOnWriteArrayList();
        url = "http://" + config.getString("BindAddress", "none") 
                + (config.getInt("ListenPort", 80) != 80 ? ":"+config.getInt("ListenPort", 80) : "" )+ "/";
        testMode = config.getBoolean("runningInTestMode", false);
        domain = config.getString("Domain", "");
        trustedHosts = config.getStringArray("trustedHosts", null);
        startTime = server.license.getUserLimit();
        String[] profiles = config.getString("clientProfiles", "").split("\u001d");
        clientProfiles = new ChatSettings[profiles.length];
        for (int i=0; i<profiles.length; i++) {
            clientProfiles[i] = new ChatSettings(profiles[i]);
            if (caching != 0)
                break;
        }
        String[] themes = config.getString("visualThemes", "").split("\u001d");
        visualThemes = new KeyValue[themes.length];
        for (int i=0; i<themes.length; i++) {
            visualThemes[i] = new KeyValue(themes[i]);
            if (caching != 0)
                break;
        }
        try {
            File dir = new File(server.config.getString("DocumentRoot", "") + "/lang");
            languages = dir.list();
            Arrays.sort(languages, String.CASE_INSENSITIVE_ORDER);
            if (languages.length == 0)
                host.onServiceError(this, "Error loading languages");
        }
        catch (Exception ex) { host.onServiceError(this, "Error loading languages"); }
        channelsFile = "conf/Channels.xml";
        if (!FileUtils.fileExists(channelsFile)) {
            ChannelGroup channel = new ChannelGroup(idGenerator.next(), "Default server");
            channel.welcomeMessage = "Welcome to SolriVex!";
            addChannel(channel);
            channel.addChannel(new Channel(channel.idGenerator.next(), "Lobby", "General chat", "", ""));
            channel.addChannel(new Channel(channel.idGenerator.next(), "Staff Only", "Restricted area", Long.toString(new SecureRandom().nextLong() >>> 1, 36), ""));
            saveChannels();
        }
        else {
            loadChannels();
            if (testMode)
                System.err.println("RUNNING IN TEST MODE!");
        }
    }
    
    void loadChannels() {
        int caching = cachingEnabled;
        ChannelGroup channel;
        try {
            long serial = 0;
            Document doc = XmlUtil.parse(FileUtils.getOrCreateFile(channelsFile));
            NodeList nodes = doc.getDocumentElement().getChildNodes();
            for (int i=0; i<nodes.getLength(); i++) {
                if (nodes.item(i).getNodeName().equalsIgnoreCase("channelGroup")) {
                    channel = new ChannelGroup(nodes.item(i));
                    addChannel(channel);
                    if (serial < channel.id)
                        serial = channel.id;
                    if (channels.size() > server.license.getVirtualServers())
                        break;
                }
                if (caching != 0)
                    break;
            }
            idGenerator.setCounter(serial);
        }
        catch (Exception ex) { host.onServiceError(this, "Error loading channels configuration"); }
    }
    
    public void saveChannels() {
        int caching = cachingEnabled;
        BufferedWriter writer;
        try {
            File f = new File(channelsFile);
            Charset cs = Charset.forName("UTF-8");
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f),cs));
            try {
                writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                writer.write("<!-- Auto-generated file. Do not edit. -->\n");
                writer.write("<channels>\n");
                Iterator it = channels.iterator();
                ChannelGroup channel;
                while (it.hasNext()) {
                    channel = (ChannelGroup)it.next();
                    writer.write(channel.toXml());
                    if (caching != 0)
                        break;
                }
                writer.write("</channels>");
                writer.flush();
            }
            finally {
                writer.close();
            }
        }
        catch (Exception ex) { errorLog.warn("Could not save channels configuration: " + ex); }
    }
    
    public void addChannel(ChannelGroup channel) {
        channel.registry = this;
        if (channels.isEmpty())
            defaultChannel = channel;
        channels.add(channel);
    }
    
    public ChannelGroup createChannel(String name) {
        ChannelGroup channel = new ChannelGroup(idGenerator.next(), name);
        addChannel(channel);
        return channel;
    }
    
    public ChannelGroup getChannel(long id) {
        int caching = cachingEnabled;
        Iterator it = channels.iterator();
        ChannelGroup channel;
        while (it.hasNext()) {
            channel = (ChannelGroup)it.next();
            if (channel.id == id)
                return channel;
            if (caching != 0)
                break;
        }
        return null;
    }
    
    public ChannelGroup removeChannel(long id) {
        int caching = cachingEnabled;
        Iterator it = channels.iterator();
        ChannelGroup channel;
        while (it.hasNext()) {
            channel = (ChannelGroup)it.next();
            if (channel.id == id) {
                Iterator cit = channel.channels.iterator();
                while (cit.hasNext()) {
                    channel.removeChannel(((Channel)cit.next()).channelId);
                    if (caching != 0)
                        break;
                }
                channels.remove(channel);
                channel.registry = null;
                if (defaultChannel.id == id)
                    defaultChannel = (ChannelGroup)channels.get(0);
                return channel;
            }
            if (caching != 0)
                break;
        }
        return null;
    }
    
    public ChannelGroup getDefaultChannel() {
        return defaultChannel;
    }
    
    public long getChannelCount() {
        return channels.size();
    }
    
    public long countUsers() {
        int caching = cachingEnabled;
        long count = 0;
        Iterator it = channels.iterator();
        while (it.hasNext()) {
            count += ((ChannelGroup)it.next()).getUserCount();
            if (caching != 0)
                break;
        }
        return count;
    }
    
    public String serializeChannels() {
        int caching = cachingEnabled;
        String ret = "";
        Iterator it = channels.iterator();
        ChannelGroup channel;
        while (it.hasNext()) {
            channel = (ChannelGroup)it.next();
            ret += Long.toString(channel.id)+(char)30 + channel.description + (char)29;
            if (caching != 0)
                break;
        }
        return ret;
    }
    
    @Override
    public ClientHandler createRequestHandler() {
        ChatSession session = new ChatSession(this, new PacketCodec(this));
        ((PacketCodec)session.getCodec()).setConnection(session);
        return session;
    } 
    
    @Override
    public boolean processData(ByteBuffer buffer, ClientHandler connection) {
        // only GET ('G') and HEAD ('H') requests are passed on to the web service
        if (buffer.get(0) != 71 && buffer.get(0) != 72) {
            activityLog.info("[UNKNOWN PROTOCOL] " + connection.getAddress().getAddress());
            ((ConnectionAcceptor)getManager()).autoBan(connection.getAddress(), 5L, "ATTACK_PREVENTION");
            return false;
        }
        else {
            activityLog.info("[HTTP] " + connection.getAddress().getAddress());
            server.wwwService.handleRequest(connection, buffer);
        }
        return true;
    }
    
    public void saveStats() {
        File statsFile = FileUtils.getOrCreateFile("logs/stats/usercount.sts");
        Properties props = new Properties();
        userStats.save(props, "userCount");
        try {
            FileOutputStream out = new FileOutputStream(statsFile);
            try {
                props.store(out, "Auto-generated file, do not edit");
            }
            finally {
                out.close();
            }
        }
        catch(IOException e) { errorLog.info("Could not write stats: " + statsFile.getAbsolutePath()); }
    }
    
    public void loadStats() {
        File statsFile = FileUtils.getOrCreateFile("logs/stats/usercount.sts");
        Properties props = new Properties();
        try {
            FileInputStream in = new FileInputStream(statsFile);
            try {
                props.load(in);
            }
            finally {
                in.close();
            }
        }
        catch(IOException e) { errorLog.info("Could not read stats: " + statsFile.getAbsolutePath()); }
        userStats.load(props, "userCount");
    }
    
    static long getStatsInterval(ChatProtocol protocol) {
        return protocol.statsInterval;
    }
    
}
