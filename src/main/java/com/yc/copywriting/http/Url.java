/*
 * Holds the base address and three endpoint addresses, each formed by adding a path to it.
 */
package com.yc.copywriting.http;

public class Url {

    //公共访问链接
    protected static final String ip = "https://api.copywriting.example/api/v1/";

    //分类
    public static final String wenanClass = ip+"wenan-class";

    //获取每日文章列表
    public static final String wenanDay = ip+"wenan-day";

    //获取详细文章
    public static final String wenanList = ip+"wenan-list";
}
