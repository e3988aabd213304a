/*
 * Produces MapReduce input splits that read records from Hybase databases. Sources come from the
 * job configuration, as one unnumbered table or as numbered tables, or else from input files whose
 * first two lines name a database and a query. For each source the server is asked for
 * sub-database split information, and every sub-database is cut into uuid ranges. The splits are
 * numbered round-robin across hosts and sorted, and createRecordReader later reads each one
 * through a HybaseRecordReader.
 */
package com.calbedor.hybase.hadoop.common;

import com.calbedor.hybase.client.TRSConnection;
import com.calbedor.hybase.client.TRSDatabase;
import com.calbedor.hybase.client.TRSException;
import com.calbedor.hybase.client.TRSRecord;
import com.calbedor.hybase.client.TRSUtils;
import com.calbedor.hybase.client.params.ConnectParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class HybaseInputFormat extends FileInputFormat<LongWritable, TRSRecord> {
	static final Log LOG = LogFactory.getLog(HybaseInputFormat.class);
	/**
	 * Configuration keys; numbered sources append ".0", ".1" and so on to them.
	 */
	public static final String HYBASE_DB_TABLE="mapreduce.hybase.table";
	public static final String HYBASE_DB_QUERY="mapreduce.hybase.query";
	public static final String HYBASE_DB_RECORDFIELDS="mapreduce.hybase.recordfields";
	public static final String HYBASE_DB_HOST="mapreduce.hybase.host";
	public static final String HYBASE_DB_PORT="mapreduce.hybase.port";
	public static final String HYBASE_DB_USERNAME="mapreduce.hybase.username";
	public static final String HYBASE_DB_PASSWORD="mapreduce.hybase.password";
	/**
	 * Upper bound on the uuid range one split covers.
	 */
	static final long MAX_SPLIT_RECNUM = 10000000;
	
	/**
	 * Reads back the source count getSplits stores under NUM_INPUT_FILES, defaulting to 1 if
	 * unset.
	 */
	public static int getInputPathNum(JobContext context){
		return (int)context.getConfiguration().getLong(NUM_INPUT_FILES, 1);
	}

	/**
	 * The given host and port are used only when both are non-null; otherwise both come from the
	 * unnumbered keys. Credentials always come from the configuration.
	 */
	static TRSConnection getConnection(Configuration conf, String srcHost, String srcPort) throws TRSException{
		TRSConnection conn;
		if (srcHost!=null && srcPort!=null){
			conn = new TRSConnection("http://"+srcHost+":"+srcPort, conf.get(HYBASE_DB_USERNAME), conf.get(HYBASE_DB_PASSWORD), new ConnectParams());
		}else{
			conn = new TRSConnection("http://"+conf.get(HYBASE_DB_HOST)+":"+conf.get(HYBASE_DB_PORT), conf.get(HYBASE_DB_USERNAME), conf.get(HYBASE_DB_PASSWORD), new ConnectParams());
		}
		return conn;
	}
	
	public RecordReader<LongWritable, TRSRecord> createRecordReader(InputSplit inputSplit, TaskAttemptContext context) throws IOException, InterruptedException {
		try{
			return new HybaseRecordReader((HybaseInputSplit) inputSplit, context.getConfiguration());
		} catch (Exception e){
			throw new IOException(e.getMessage());
		}
	}

	public List<InputSplit> getSplits(JobContext job) throws IOException {
		List<HybaseInputSplit> splits = new LinkedList<HybaseInputSplit>();
		
		Configuration conf = job.getConfiguration();
		int inputCount = 0;
		// The unnumbered table key wins over numbered ones, and both win over input files.
		// Numbered sources are read from index 0 upward, stopping at the first index lacking a
		// table or query, with at most 1024.
		if (conf.get(HYBASE_DB_TABLE)!=null){
			getSplitsFromConf(splits, 0, conf.get(HYBASE_DB_HOST), conf.get(HYBASE_DB_PORT), conf.get(HYBASE_DB_TABLE), conf.get(HYBASE_DB_QUERY, "*:*") , conf);
			inputCount = 1;
		}else if (conf.get(HYBASE_DB_TABLE+".0")!=null){
			for(int i=0; i<1024; i++){
				String host = conf.get(HYBASE_DB_HOST+"."+i);
				String port = conf.get(HYBASE_DB_PORT+"."+i);
				String dbname = conf.get(HYBASE_DB_TABLE+"."+i);
				String query = conf.get(HYBASE_DB_QUERY+"."+i);
				if (dbname== null || query ==null) break;
				getSplitsFromConf(splits, i, host, port, dbname, query, conf);
				inputCount++;
			}
		}else{
			List<FileStatus> files = listStatus(job);
			for (int fileIndex =0; fileIndex < files.size(); fileIndex++) {
				FileStatus f = files.get(fileIndex);
				// With scheme and authority stripped, the path is opened on the configuration's
				// default file system.
				Path fileName = Path.getPathWithoutSchemeAndAuthority(f.getPath());
				getSplitsFromFile(job, splits, fileIndex, fileName);
			}
			inputCount = files.size();
		}
		
		NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();
	    NUMBER_FORMAT.setMinimumIntegerDigits(5);
	    NUMBER_FORMAT.setGroupingUsed(false);
	    List<String> nodeList = new ArrayList<String>(128);
	    HashMap<String, List<HybaseInputSplit>> nodeMap = new HashMap<String, List<HybaseInputSplit>>();
	    for (HybaseInputSplit t: splits){
	    	String host = t.getHost();
	    	if (!nodeMap.containsKey(host)){
	    		nodeList.add(host);
	    		nodeMap.put(host, new ArrayList<HybaseInputSplit>());
	    	}
	    	nodeMap.get(host).add(t);
	    }
	    
	    // number the splits round-robin across hosts
	    int seqNo=0;
	    // Each pass numbers the last remaining split of every host that still has one. With host A
	    // holding three splits and B one, A's gets 00000, B's 00001, then A's get 00002 and 00003.
	    while(seqNo < splits.size()){
	    	for(String host: nodeList){
	    		List<HybaseInputSplit> item = nodeMap.get(host);
	    		if (item.size()>0){
	    			item.remove(item.size()-1).setSplitNo(NUMBER_FORMAT.format(seqNo++));
	    		}
	    	}
	    }
	    job.getConfiguration().setLong(NUM_INPUT_FILES, inputCount);
	    List<InputSplit> result = new ArrayList<InputSplit>(splits.size());
	    for (HybaseInputSplit t: splits)
    		result.add(t);
	    // The final order depends on HybaseInputSplit.toString.
	    Collections.sort(result, new Comparator<InputSplit>() {
			public int compare(InputSplit o1, InputSplit o2) {
				return o1.toString().compareTo(o2.toString());
			}
		});
	    
	    // Exceptions are swallowed, so a failure in getLength or logging cannot stop the splits
	    // from being returned.
	    try{
	    	long totalLen = 0;
	    	for(InputSplit t: result){
	    	    totalLen += t.getLength();
	            LOG.info(t.toString());
	        }
	        LOG.info("total="+totalLen);
	    }catch(Exception e){}
        return result;
	}

	private List<HybaseInputSplit> getSplitsFromConf(List<HybaseInputSplit> splits, int srcId, String srcHost, String srcPort, String mainDb, String query, Configuration conf) throws IOException {
		TRSConnection conn = null;
		try{
			conn = getConnection(conf, srcHost, srcPort);
			Map<String, String> params = new HashMap<String, String>();
			params.put("list.db.splitted", "true");
			// databases[0] from this listing goes into every split built below.
			TRSDatabase[] databases = conn.getDatabases(mainDb, params);

			params = new HashMap<String, String>();
			params.put("dbname", mainDb);
			params.put("query", query);
			// The server answers with one property line per sub-database, separated by CRLF; empty
			// lines are skipped.
			String[] arrSubInfos = conn.executeCommand("hadoop_getsplits", params).split("\r\n");
			for (String subInfo : arrSubInfos)
			{
				if(subInfo == null || subInfo.length() == 0)
					continue;
				HashMap<String, String> opts = TRSUtils.parseProperties(subInfo);

				String host = opts.get("host");
				String port = opts.get("port");
				String dbname = opts.get("dbname");
				String subdb = opts.get("subdb");
				long recTotal = Long.parseLong(opts.get("recnum"));
				int maxUUID = Integer.parseInt(opts.get("maxuuid"));
				
				// The added 0.01 makes an exact multiple of MAX_SPLIT_RECNUM round up to one extra
				// batch. For maxUUID 25,000,000, batchNum is ceil(2.51)=3 and batchRecords is
				// 8,333,334. Ranges start at 0, 8,333,334 and 16,666,668, and the last reads
				// 8,333,332, so together they cover exactly 25,000,000. A maxUUID of 0 yields no
				// split.
				long batchNum = (long) Math.ceil(0.01f + 1f*maxUUID / MAX_SPLIT_RECNUM);			
				long batchRecords = 1 + maxUUID / batchNum;
				long readPos = 0;
				for(long batchNo = 0; batchNo < batchNum && readPos < maxUUID; readPos += batchRecords, batchNo++)
				{
				    long readNum = (readPos + batchRecords) < maxUUID ? batchRecords : (maxUUID - readPos);
					HybaseInputSplit is = new HybaseInputSplit(srcId, host, port, dbname, subdb, query, conf.get(HYBASE_DB_RECORDFIELDS, ""), readPos, readNum, recTotal, databases[0]);
					splits.add(is);	
				}
			}
			return splits;
		} catch (Exception e) {
			e.printStackTrace();
			// Database and query are appended to identify the failing source; the connection is
			// closed in every case.
			throw new IOException(e.getMessage()+"["+mainDb+":"+query+"]");
		}finally{
			CloseUtil.close(conn);
		}
	}

	private List<HybaseInputSplit> getSplitsFromFile(JobContext job, List<HybaseInputSplit> splits, int sourceId, Path fileName) throws IOException {
		String mainDb = null, query = null;
		Configuration conf = job.getConfiguration();
		FileSystem fs = fileName.getFileSystem(conf);
	    FSDataInputStream inStream = null;
	    BufferedReader inReader =  null;
	    String line;
	    try{
		    inStream = fs.open(fileName);
		    inReader = new BufferedReader(new InputStreamReader(inStream, "GB18030"));
		    // The first line is the database name and the second the query, both trimmed; later
		    // lines are ignored, and missing ones leave null.
		    while ((line = inReader.readLine())!=null){
		    	line = line.trim();
		    	if (mainDb==null){
		    		mainDb = line;
		    	}else if (query==null){
		    		query = line;
		    	}
		    }
	    }
	    finally{
	    	CloseUtil.close(inReader,inStream);
	    }
	    
	    LOG.info(sourceId+":"+fileName+"=="+mainDb+"=="+query);
	    // Null host and port make getConnection use the configured ones.
	    return getSplitsFromConf(splits, sourceId, null, null, mainDb, query, conf);
	}
}
