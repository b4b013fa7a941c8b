/*
 * Prints a fixed three-line version banner to standard output.
 */
package cgl.hpsearch.util;

// Prints the version banner.
public class Version
{
    public static void main(String[] args)
    {
	System.out.println("HPSearch:- Design and Development Via Scripting");
	System.out.println("           Version: Beta 1, Release: ");
	System.out.println("http://www.project-site.example");
    }
}
