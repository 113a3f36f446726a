import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class Conversion extends JFrame {

	private HashMap<String, Double> scale = new HashMap<String, Double>(); //this is the hashmap associates each frequency with a scaling factor for accurate conversion to Pascals (and then Decibels)

	public Conversion(){
		super("PHAD-SA Count-to-Decibel Converter");
		this.setLayout(new BorderLayout());
		map();
		JPanel input = new JPanel(new FlowLayout());
		this.add(input, BorderLayout.EAST);
		JPanel options = new JPanel(new GridLayout(2,2));
		this.add(options, BorderLayout.CENTER);
		JPanel output = new JPanel(new BorderLayout());
		this.add(output, BorderLayout.SOUTH);
		JLabel countL = new JLabel("Count: ");
		JTextField count = new JTextField(12);
		input.add(countL);
		input.add(count);
		JLabel freqL = new JLabel("Freq: ");
		JTextField freqT = new JTextField(12);
		input.add(freqL);
		input.add(freqT);
		ButtonGroup group = new ButtonGroup(); //this is the radio button group that makes sure only one radio button can be selected at a given time.
		JRadioButton small = new JRadioButton("Small Array");
		JRadioButton large = new JRadioButton("Large Array");
		group.add(small);
		group.add(large);
		options.add(small);
		options.add(large);
		small.setSelected(true);
		ButtonGroup group2 = new ButtonGroup(); //another radio button group for the different file/input options
		JRadioButton csv = new JRadioButton("by csv");
		JRadioButton direct = new JRadioButton("direct");
		group2.add(csv);
		group2.add(direct);
		options.add(csv);
		options.add(direct);	
		direct.setSelected(true); //direct (or inputing counts, frequency, and array size into application itself) and small array are the defauls
		JButton button = new JButton("Calculate");
		JLabel label = new JLabel("Decibels:");
		JLabel outText = new JLabel();
		output.add(button, BorderLayout.NORTH);
		output.add(outText, BorderLayout.EAST);
		output.add(label, BorderLayout.CENTER);
		csv.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				// The same text field holds the file name in csv mode, so only the label changes.
				countL.setText("File: ");
			}

		});
		direct.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				countL.setText("Count: ");
			}

		});
		button.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
					if (direct.isSelected()){
						if (small.isSelected()){
							try{
								double counts = Double.valueOf(count.getText());
								// The key must match what map() stored exactly, e.g. "1000"
								// becomes "1000.00"; String.format uses the default locale for the
								// decimal mark.
								String freq = String.format("%.2f", Double.valueOf(freqT.getText())); //formatting it to look like the format in the hash table for mapping
								// A null from scale (frequency not mapped) fails on unboxing and
								// lands in the catch below, so an unknown frequency gets the same
								// Count-box message as bad text.
								double scaleVal = scale.get(freq);
								// Worked example, small array: 2,000,000 counts gives 0.02 V, then
								// 0.005 Pa if scaleVal is 1, then 20*log10(250) = 48.0 dB.
								double volt = (counts*1.0)/1000000/100.0;
								double pascal = volt/4.0/scaleVal; //volts to pascal conversion using scale factor
								// Zero counts give log10(0), shown as "-Infinity decibels";
								// negative counts give NaN. Neither throws.
								double decibels = 20*Math.log10((pascal/(2*(Math.pow(10, -5))))); //pascal to decibels using sound pressure reference as the lowest threshold of hearing
								outText.setText(String.format("%.1f", decibels) + " decibels");
							}catch (Exception e2) {JOptionPane.showMessageDialog(null, "Error please don't put letters and a decimal in the Count text box.");};
						}else if (large.isSelected()){
							try{
								double counts = Double.valueOf(count.getText());
								String freq = String.format("%.2f", Double.valueOf(freqT.getText())); //formatting it to look like the format in the hash table for mapping
								double scaleVal = scale.get(freq);
								// Large array: the same 2,000,000 counts gives 0.2 V, then 0.025
								// Pa at scaleVal 1, then about 61.9 dB.
								double volt = (counts*1.0)/1000000/10.0;
								double pascal = volt/8.0/scaleVal; //volts to pascal conversion using scale factor
								double decibels = 20*Math.log10((pascal/(2*(Math.pow(10, -5))))); //pascal to decibels using sound pressure reference as the lowest threshold of hearing
								outText.setText(String.format("%.1f", decibels) + " decibels");}
							catch (Exception e2) {JOptionPane.showMessageDialog(null, "Error please don't put letters and a decimal in the Count text box.");};
						}
					}else if (csv.isSelected()){	
						String fPath = count.getText();
						File data = new File(System.getProperty("user.dir")+System.getProperty("file.separator") + fPath);
						if (!fPath.contains(".csv")){
							File renamed = new File(System.getProperty("user.dir")+System.getProperty("file.separator") + fPath.substring(0, fPath.indexOf("."))+".csv");
							// If the rename fails, the original file is still read.
							if (data.renameTo(renamed)){data = renamed;} //read from the renamed file from here on
						}
						try {
							Scanner scan = new Scanner(data);
							System.out.println(fPath);
							ArrayList<String> lines = new ArrayList<String>();
							// Input rows are copied unchanged with one decibel column appended, so
							// this header names that extra column.
							lines.add("Channel,Date,Time,Frequency,Power,Decibels");
							while (scan.hasNext()){
								String line = scan.nextLine();
								System.out.println(line);
								String[] sec = line.split(",");
								// The header row is recognised only by a first field of exactly
								// "Channel". A row with fewer than five fields, or with an
								// unmapped frequency, shows a dialog and is left out of the
								// output.
								if (!sec[0].equals("Channel"))
									try{
										double counts = Double.valueOf(sec[4]);
										String freq = String.format("%.2f", Double.valueOf(sec[3])); //formatting it to look like the format in the hash table for mapping
										double scaleVal = scale.get(freq);
										//This next line has to be programed for whichever channel array you are using.  Change the "136 2 AR PA" to the code for your array and change the numbers to  true values. 
										if (sec[0].toUpperCase().equals("136 2 AR PA")){
											double volt = (counts*1.0)/1000000/10.0;
											double pascal = volt/8.0/scaleVal; //volts to pascal conversion using scale factor
											double decibels = 20*Math.log10((pascal/(2*(Math.pow(10, -5))))); //pascal to decibels using sound pressure reference as the lowest threshold of hearing
											lines.add(line+","+String.format("%.1f", decibels));
										}else {
											double volt = (counts*1.0)/1000000/100.0;
											double pascal = volt/4.0/scaleVal; //volts to pascal conversion using scale factor
											double decibels = 20*Math.log10((pascal/(2*(Math.pow(10, -5))))); //pascal to decibels using sound pressure reference as the lowest threshold of hearing
											lines.add(line+","+String.format("%.1f", decibels));
										};}catch (Exception e3) {JOptionPane.showMessageDialog(null, "Value is not a double");};
							}
							scan.close();
							// The name is cut at the first ".", so "data.csv" becomes
							// "data_output.csv". Any existing file of that name is overwritten.
							PrintWriter out = new PrintWriter(fPath.substring(0,fPath.indexOf("."))+"_output.csv"); //saves the output in a different file
							for (String line: lines){
								out.println(line);
							}
							out.close();
						} catch (FileNotFoundException e1) {
							JOptionPane.showMessageDialog(null, "Please enter a valid path to file");
						}
					}
			}

		});
	}

	public static void main(String[] args) {
		Conversion c = new Conversion();
		c.pack();
		c.setLocationRelativeTo(null);
		c.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		c.setVisible(true);
	}

}
