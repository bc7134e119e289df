/*
 * An empty class in the pushumeng package, with no members.
 */
package cn.belrarel.mq.jssprocessor.pushumeng;

public class App 
{
}
