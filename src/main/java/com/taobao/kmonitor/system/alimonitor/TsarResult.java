/*
 * Holds the JSON that Tsar parses from script output: a flag, an error text and a list of System
 * entries of float readings. Jackson fills the fields through the setters. Keys missing from the
 * JSON leave 0 or null, and unknown keys are ignored because JsonUtil's mapper does not fail on
 * them.
 */
package com.taobao.kmonitor.system.alimonitor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

/**
 * 执行结果封装
 */
public class TsarResult {
	
    @JsonDeserialize
    private int collection_flag;
    @JsonDeserialize
    private String error_info;
    /**
     * The list is read from and written under the key MSG, and it is left out of the output when
     * null.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty("MSG")
	private List<System> msg;

	/**
	 * The getters and setters keep the underscores of the field names, so Jackson derives property
	 * names such as collection_flag and error_info from them.
	 */
	public int getCollection_flag() {
		return collection_flag;
	}

	public void setCollection_flag(int collection_flag) {
		this.collection_flag = collection_flag;
	}

	public String getError_info() {
		return error_info;
	}

	public void setError_info(String error_info) {
		this.error_info = error_info;
	}

	public List<System> getMsg() {
		return msg;
	}

	public void setMsg(List<System> msg) {
		this.msg = msg;
	}


	/**
	 * Inside TsarResult this nested System shadows java.lang.System, so a bare System here refers
	 * to this class, not the platform one.
	 */
	public static class System {
		
		
		@JsonDeserialize
		private float cpu;
		@JsonDeserialize
		private float mem;
		@JsonDeserialize
		private float mem_free;
		@JsonDeserialize
		private float mem_used;
		@JsonDeserialize
		private float mem_buff;
		@JsonDeserialize
		private float mem_cach;
		@JsonDeserialize
		private float mem_total;
		@JsonDeserialize
		private float df_;
		@JsonDeserialize
		private float load1;
		@JsonDeserialize
		private float load5;
		@JsonDeserialize
		private float load15;
		@JsonDeserialize
		private float ifin;
		@JsonDeserialize
		private float ifout;
		@JsonDeserialize
		private float pktin;
		@JsonDeserialize
		private float pktout;
		@JsonDeserialize
		private float TCPretr;
		/**
		 * Each getter and setter pair maps one reading; Jackson matches a pair to a JSON key by
		 * property name, for example mem_free through getMem_free and setMem_free.
		 */
		public float getCpu() {
			return cpu;
		}
		public void setCpu(float cpu) {
			this.cpu = cpu;
		}
		public float getMem() {
			return mem;
		}
		public void setMem(float mem) {
			this.mem = mem;
		}
		public float getMem_free() {
			return mem_free;
		}
		public void setMem_free(float mem_free) {
			this.mem_free = mem_free;
		}
		public float getMem_used() {
			return mem_used;
		}
		public void setMem_used(float mem_used) {
			this.mem_used = mem_used;
		}
		public float getMem_buff() {
			return mem_buff;
		}
		public void setMem_buff(float mem_buff) {
			this.mem_buff = mem_buff;
		}
		public float getMem_cach() {
			return mem_cach;
		}
		public void setMem_cach(float mem_cach) {
			this.mem_cach = mem_cach;
		}
		public float getMem_total() {
			return mem_total;
		}
		public void setMem_total(float mem_total) {
			this.mem_total = mem_total;
		}
		public float getDf_() {
			return df_;
		}
		public void setDf_(float df_) {
			this.df_ = df_;
		}
		public float getLoad1() {
			return load1;
		}
		public void setLoad1(float load1) {
			this.load1 = load1;
		}
		public float getLoad5() {
			return load5;
		}
		public void setLoad5(float load5) {
			this.load5 = load5;
		}
		public float getLoad15() {
			return load15;
		}
		public void setLoad15(float load15) {
			this.load15 = load15;
		}
		public float getIfin() {
			return ifin;
		}
		public void setIfin(float ifin) {
			this.ifin = ifin;
		}
		public float getIfout() {
			return ifout;
		}
		public void setIfout(float ifout) {
			this.ifout = ifout;
		}
		public float getPktin() {
			return pktin;
		}
		public void setPktin(float pktin) {
			this.pktin = pktin;
		}
		public float getPktout() {
			return pktout;
		}
		public void setPktout(float pktout) {
			this.pktout = pktout;
		}
		public float getTCPretr() {
			return TCPretr;
		}
		public void setTCPretr(float tCPretr) {
			TCPretr = tCPretr;
		}
	}
}
