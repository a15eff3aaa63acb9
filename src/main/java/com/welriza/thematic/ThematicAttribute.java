package com.welriza.thematic;

/**
 * 专题图渲染配置，对应render.xml中的一个thematic节点。color、value和lable按下标一一对应：
 * 面专题的color是颜色值，点专题的color是图片资源id。
 */
public class ThematicAttribute {
	public String field;// 专题字段
	public String url;// 专题服务路径
	public String unit;// 单位
	public String source;// 数据来源
	public String fieldLable;// 专题名称
	public String type;// polygon或point
	public int[] color;
	public double[] value;
	public String[] lable;
}
