/*
 * Binary tree node holding a name, a distance, a drawing location and the indices of the leaves
 * below it. A leaf holds only its own index, while an inner node copies its children's index
 * lists, left first, when it is built.
 */
package util;

import java.awt.Point;
import java.util.ArrayList;

public class Node {
	public String name;
	public Node left;

	public Node right;
	public double distance;

	private Point location;
	public ArrayList<Integer> leaves;

	// leaf
	public Node(String name, Integer leafIndex) {
		this.leaves = new ArrayList<Integer>();
		this.name = name;
		location = new Point();

		leaves.add(leafIndex);
	}

	// node
	public Node(String name, Node left, Node right, double distance) {
		this.leaves = new ArrayList<Integer>();

		this.name = name;
		this.left = left;
		this.right = right;
		this.distance = distance;
		// The lists are copied once, so children [0, 1] and [2] give [0, 1, 2]; later changes to
		// the children are not reflected.
		leaves.addAll(left.leaves);
		leaves.addAll(right.leaves);
		location = new Point();
	}

	public Node getLc() {
		return left;
	}

	public Node getRc() {
		return right;
	}

	public double getDistance() {
		return distance;
	}

	public String getName() {
		return name;
	}

	/**
	 * Tears the subtree down bottom-up, unlinking each child and emptying every leaf list on the
	 * way.
	 */
	public void suicide() {
		if (left != null) {
			left.suicide();
			left = null;
		}

		if (right != null) {
			right.suicide();
			right = null;
		}

		leaves.clear();
	}
	
	/**
	 * Counts every node, inner ones included: a leaf gives 1 and a node joining two leaves gives
	 * 3.
	 */
	public int getSize() {
		int size = 0;
		if (left!=null) {
			size+=left.getSize();
		}
		if (right!=null) {
			size+=right.getSize();
		}

		size+=1;
		return size;
	}

	/**
	 * Prints leaf lists in order: left subtree, then this node, then the right subtree.
	 */
	public void dump() {
		if (left!=null) {
			left.dump();
		}
		System.out.println(leaves);
		if (right!=null) {
			right.dump();	
		}
	}

	public Point getLocation() {
		// Hands back a copy, so the stored point changes only through setLocation.
		return location.getLocation();
	}

	public void setLocation(int x, int y) {
		location.setLocation(x, y);
	}
}
