/*
 * Edits one node of the structure held by MyApp's node storage as an Android screen. The node
 * comes in as its index in the "nodeIndex" extra. refreshViews shows either the node's location
 * along its beam or its free x and y inputs, and hides the next or previous arrow where the chain
 * ends. saveEdits writes the inputs back before any move to another node or before finishing.
 * onStop then saves the whole structure, and NodeResultContract launches the screen for a node and
 * reads the edited node back by index.
 */
package nl.renvara.framedesignbase.EditInfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContract
import app.vallerio.Node
import nl.renvara.framedesignbase.BaseActivity
import app.databinding.ScrollImageButtonsBinding
import kotlin.math.max
import kotlin.math.min
import nl.renvara.framedesignbase.MyApp
import resources.StringIds
import app.project.NodeStorage

class AChangeNode : BaseActivity() {

    /**
     * The structure is read once, when the activity is constructed. Node lookups, selection and
     * saving all go through this reference.
     */
    private var structure = MyApp.instance.nodeStorage.structure
    private var node: Node? = null
    private lateinit var binding: ScrollImageButtonsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ScrollImageButtonsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing key gives -1, which passes the check below. getOrNull(-1) then returns null,
        // so the screen still finishes. The value is null only when there are no extras at all.
        val nodeIndex: Int? = intent.extras?.getInt("nodeIndex", -1)
        if (nodeIndex == null || nodeIndex < -1) {
            finish()
            return
        }
        node = structure.mNodes.getOrNull(nodeIndex)
        if (node == null) {
            finish()
            return
        }

        this.refreshViews()

        binding.button3.setOnClickListener { onDoneClick(this, it) }

        binding.imageButton2.setOnClickListener { onNextClick(this, it) }
        binding.imageButton4.setOnClickListener { onPreviousClick(this, it) }
    }

    private fun refreshViews() {
        title = getResources().getString(StringIds.nodeTitle) + " #" + node!!.number

        setInputValue(binding.ccNodeX, node!!.x)
        setInputValue(binding.ccNodeY, node!!.y)
        if (node!!.beam != null)
            // distance is stored as a fraction of the beam length. For example, 0.25 on a beam of
            // length 4 shows 1.0.
            setInputValue(binding.ccLocationOnBeam, node!!.distance * node!!.beam!!.length)

        // A node on a beam is edited by its location along the beam, a free node by its coordinates
        binding.ccLocationOnBeam.visibility = View.GONE
        binding.ccNodeX.visibility = View.GONE
        binding.ccNodeY.visibility = View.GONE
        if (node!!.beam != null) {
            binding.ccLocationOnBeam.visibility = View.VISIBLE
        } else {
            binding.ccNodeX.visibility = View.VISIBLE
            binding.ccNodeY.visibility = View.VISIBLE
        }

        binding.imageButton2.visibility = View.VISIBLE
        if (node!!.next == null)
            binding.imageButton2.visibility = View.INVISIBLE

        binding.imageButton4.visibility = View.VISIBLE
        if (node!!.previous == null)
            binding.imageButton4.visibility = View.INVISIBLE
    }

    override fun onStop() {
        // This runs on every stop, so edits are saved even when the user leaves without pressing
        // Done.
        NodeStorage.save(structure)
        super.onStop()
    }

    //region Edit handling
    private fun saveEdits(): Boolean {
        var saved = true
        try {
            node!!.x = 1f * binding.ccNodeX.getValue(true, false)
            node!!.y = 1f * binding.ccNodeY.getValue(true, false)
            if (node!!.beam != null) {
                // The typed length is turned back into a fraction and clamped to 0..1. For
                // example, 5 on a beam of length 4 gives 1.25, which becomes 1.0, and -1 becomes
                // 0.0.
                node!!.distance = binding.ccLocationOnBeam.getValue(true, false).toDouble() / node!!.beam!!.length
                node!!.distance = min(node!!.distance, 1.0)
                node!!.distance = max(node!!.distance, 0.0)
                node!!.adjustToBeam(null)
            }
        } catch (ex: Exception) {
            // On an input error a toast says so and the screen stays on this node; onDataChanged
            // below still runs with whatever fields were assigned before the error.
            Toast.makeText(applicationContext, getString(StringIds.error_invalid_input), Toast.LENGTH_SHORT).show()
            saved = false
        }
        // This runs after both successful and failed saves.
        MyApp.onDataChanged()
        return saved
    }
    //endregion

    //region OnClick Handlers
    private fun onNextClick(v: AChangeNode, view: View) {
        if (node == null) return
        // This local shadows the field, which keeps the current node until saveEdits succeeds. A
        // failed save therefore leaves the screen on the node being edited.
        val node = node!!.next
        if (node == null) return
        if (!v.saveEdits()) return
        v.node = node
        // This keeps the structure's selected node in step with the node now shown.
        v.structure.setSelectedNode(v.node!!)
        v.refreshViews()
    }

    private fun onPreviousClick(v: AChangeNode, view: View) {
        if (node == null) return
        val node = node!!.previous
        if (node == null) return
        if (!v.saveEdits()) return
        v.node = node
        v.structure.setSelectedNode(v.node!!)
        v.refreshViews()
    }

    private fun onDoneClick(v: AChangeNode, view: View) {
        if (!v.saveEdits()) return
        if (v.node != null) {
            val intent = Intent()
            // The caller gets the node's position in mNodes, which parseResult turns back into a
            // node.
            intent.putExtra(
                "nodeIndex",
                structure.mNodes.indexOf(node)
            )
            setResult(Activity.RESULT_OK, intent)
        }
        finish()
    }
    //endregion

    class NodeResultContract() : ActivityResultContract<Node?, Node?>() {
        /**
         * A null input, or a node not in mNodes, gives index -1, so the launched screen finishes
         * right away.
         */
        override fun createIntent(context: Context, input: Node?): Intent {
            val structure = MyApp.instance.nodeStorage.structure
            return Intent(
                context,
                AChangeNode::class.java
            )
                .putExtra("nodeIndex", structure.mNodes.indexOf(input))
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Node? {
            // Any other result code, such as a cancelled screen, yields null.
            if (resultCode == Activity.RESULT_OK) {
                val structure = MyApp.instance.nodeStorage.structure
                return structure.mNodes[intent!!.getIntExtra("nodeIndex", -1)]
            }
            return null
        }
    }
}
