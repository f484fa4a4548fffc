package com.bralevo.jpa.cobra;

import com.bralevo.query.ast.CollectionVariable;
import com.bralevo.query.ast.FromVariable;
import com.bralevo.query.ast.FromVariableVisitor;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.RangeVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * This class topologically sorts dependencies between collection variables. 
 * 
 * Starting at the select variable, the dependency graph (root -> collection
 * variables whose path is rooted in it) is walked depth first. A variable is
 * emitted only after all variables depending on it, and only if it is one of
 * the requested variables or an emitted variable is rooted in it.
 */
public class CollectionVariableDependencySort {
	/**
	 * Orders collection variables so that the ones closer to the select variable come first.
	 */
	private final QueryRootNode root;
    private final String selectVar;

	public CollectionVariableDependencySort(QueryRootNode root, String selectVar) {
		this.root = root;
        this.selectVar = selectVar;
	}
	
	public List<CollectionVariable> sortDependencies(Set<CollectionVariable> vars) {

        // Without a query root, the variables are returned in set order.
        if ( root == null ) {
            return new ArrayList<CollectionVariable>(vars);
        }
        
		// get a  root -> {child, child} map
		Map<FromVariable, Set<CollectionVariable>> graph = dependencyGraph();
		
		Set<FromVariable> visited = new HashSet<FromVariable>();
		Stack<LinkedList<FromVariable>> stack = new Stack<LinkedList<FromVariable>>();
		
		// Only the variables reachable from the select variable are considered.
		Set<CollectionVariable> candidateDependants = graph.get(fromVar(selectVar));
		// When nothing depends on the select variable, any requested variables cannot be reached
		// from it, so a non-empty request fails.
		if ( candidateDependants == null ) {
			// if the select variable is just a range variable and there are no dependants, don't bother returning
			// if this fails, it's because you have variables that aren't dependant on the select var (root)
			if (!vars.isEmpty()) {
				throw new IllegalStateException();
			}
			else {
				return new ArrayList<CollectionVariable>();
			}
		}
		
		List<CollectionVariable> result = new ArrayList<CollectionVariable>();
		
		stack.add(new LinkedList<FromVariable>(candidateDependants));
		while(!stack.isEmpty()) {

			// The stack holds one sibling list per depth. A node is first expanded by pushing its
			// children, and is emitted and removed only when seen a second time, which is after
			// its children's list has been popped.
			LinkedList<FromVariable> current = stack.peek(); 
			if ( current.isEmpty() ) {
				stack.pop();
				continue;
			}
			
			FromVariable first = current.getFirst();
			if ( visited.contains(first) ) {
				
				// A node is emitted if it was requested, or if a variable emitted below it is
				// rooted in it, since that variable's path needs it bound. Other nodes are only
				// traversed so that requested variables below them are found.
				if ( vars.contains(first) || rootsOneOf(result, first) ) {
					result.add((CollectionVariable)first);
				}
				
				current.remove(first);
				continue;
			} else {
				visited.add(first);
				
				Set<CollectionVariable> set = graph.get(first);
				// A leaf with no dependants stays at the head of its list, so the next pass finds
				// it already visited and emits it.
				if ( set == null ) {
					continue;
				}
				stack.push(new LinkedList<FromVariable>(set));
			}
		}
		
		return result;
    }


	private static boolean rootsOneOf(List<CollectionVariable> emitted, FromVariable var) {
		for (CollectionVariable cv : emitted) {
			if (cv.path.root.equals(var.varName)) {
				return true;
			}
		}
		return false;
	}

	private Map<FromVariable, Set<CollectionVariable>> dependencyGraph() {

		final Map<FromVariable, Set<CollectionVariable>> graph = new HashMap<FromVariable, Set<CollectionVariable>>();
		for (final FromVariable fromVar : root.from) {
			
			fromVar.accept(new FromVariableVisitor<Void, Void>() {

                public Void visit(RangeVariable var, Void context) {
                    return null;
                }

                public Void visit(CollectionVariable var, Void context) {

                    // Throws an exception if the collection path is rooted in a name that is not
                    // declared in the from clause.
                    FromVariable collRootVar = fromVar(var.path.root);
                    

                    Set<CollectionVariable> toVars = graph.get(collRootVar);
                    if (toVars == null) {
                        toVars = new HashSet<CollectionVariable>();
                        graph.put(fromVar(collRootVar.varName), toVars);
                    }
                    toVars.add(var);
                    return null;
                }
            }, null);
		};
		
		return graph;
	}
	
	private FromVariable fromVar(String varName) {
		for ( FromVariable var : root.from ) {
			if ( var.varName.equals(varName) ) {
				return var;
			}
		}
		throw new IllegalStateException();
	}
}
